/*
 * Base screen listing projects. onCreate inflates the layout, sets up the action bar and wires the
 * list and new-project button. It then runs a GetProjectListTask with getProjectListAction, which
 * a subclass must assign before this onCreate runs. The list arrives through handleGetProjectList,
 * which builds the adapter. A tap calls the subclass handler and then loads documents if
 * getDocumentListAction is set. A long press records the row and opens the project dialog.
 * Creating, renaming and removing projects are left to subclasses.
 */
package dorberix.verblibrary.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.List;

import dorberix.verblibrary.R;
import dorberix.verblibrary.activity.asynctask.GetDocumentListActionBase;
import dorberix.verblibrary.activity.asynctask.GetProjectListActionBase;
import dorberix.verblibrary.activity.asynctask.task.GetDocumentListTask;
import dorberix.verblibrary.activity.asynctask.task.GetProjectListTask;
import dorberix.verblibrary.activity.dialog.DialogProjectHandle;
import dorberix.verblibrary.activity.handler.IGetDocumentListHandler;
import dorberix.verblibrary.activity.handler.IGetProjectListHandler;
import dorberix.verblibrary.adapter.ProjectListAdapter;
import dorberix.verblibrary.domain.ProjectBase;
import dorberix.verblibrary.utility.ThemeUtility;
import dorberix.verblibrary.utility.Validator;
import dorberix.verblibrary.utility.logger.ILogger;
import dorberix.verblibrary.utility.logger.LogManager;

public abstract class ProjectListActivityBase extends BaseActivity implements IGetProjectListHandler, IGetDocumentListHandler
{
	private static final ILogger logger = LogManager.getLogger();

	/**
	 * Replaced by a new adapter each time a non-null list arrives.
	 */
	protected ArrayAdapter<ProjectBase> arrayAdapter = null;
	
	/**
	 * -1 until the first long press; it then holds the pressed row while the dialog is open.
	 */
	protected int currentProjectPosition = -1;

	protected GetProjectListActionBase getProjectListAction = null;
	/**
	 * Optional; while null, tapping a project starts no document task.
	 */
	protected GetDocumentListActionBase getDocumentListAction = null;

	/**
	 * Handle the project list item click.
	 *
	 * @param parent
	 * @param view
	 * @param position
	 * @param id
	 */
	protected abstract void handleProjectListItemClick(AdapterView<?> parent, View view, int position, long id);

    /**
     * Handle project new button click.
     *
     * @param newProjectName
     */
    protected abstract void handleProjectNewClick(String newProjectName);

	@Override
	public void onConfigurationChanged(Configuration newConfiguration)
	{
		super.onConfigurationChanged(newConfiguration);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.projectlist);
		
		ActionBar ab = getSupportActionBar();
		if (ab != null)
		{
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setDisplayShowHomeEnabled(true);
		}
		
		setProjectListEventHandler();
		setProjectNewEventHandler();
		
		if (getProjectListAction != null)
		{
			// Get the list of projects as an asynchronous task.
			(new GetProjectListTask(getProjectListAction)).execute();
		}
		else
		{
			logger.error("Please set 'getProjectListAction' before calling this activity");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		this.menu = menu;

		// The light theme style gets the light menu; any other theme gets the dark menu.
		int theme = ThemeUtility.getAppTheme(PreferenceManager.getDefaultSharedPreferences(this));
		if (theme == R.style.AppThemeLight)
		{
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.menu_project_list_theme_light, menu);
		}
		else
		{
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.menu_project_list_theme_dark, menu);
		}

		initSpinner();
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			onBackPressed();
			return true;
		}

		// Refresh runs a new project list task with the same action, just as onCreate does.
		if (item.getItemId() == R.id.menuItemRefresh)
		{
			// Refresh the list of projects as an asynchronous task.
			(new GetProjectListTask(getProjectListAction)).execute();
			return true;
		}
		
		return false;
	}

	public abstract void removeCurrentProject();

	public abstract void renameProject(String newProjectName);

	private void setProjectListEventHandler() {
		ListView projectListView = (ListView)findViewById(R.id.lvProjects);

		projectListView.setOnItemClickListener((parent, view, position, id) -> {
			handleProjectListItemClick(parent, view, position, id);
			// Checked after the subclass handler has run, so an action assigned inside that
			// handler is used for this same tap.
			if (getDocumentListAction != null) {
				(new GetDocumentListTask(getDocumentListAction)).execute();
			}
		});

		projectListView.setOnItemLongClickListener((parent, view, position, id) -> {
			// Returning true consumes the long press, so the tap listener does not also fire.
			currentProjectPosition = position;
			showProjectHandleDialog();
			return true;
		});
	}

	private void setProjectNewEventHandler() {
		// Handle project new button click.
		ImageView projectNewButton = (ImageView)findViewById(R.id.btnProjectNew);

		projectNewButton.setOnClickListener(v -> {
			logger.info("Create a new project");

			try {
				EditText newProjectName = (EditText)findViewById(R.id.etProjectNew);
				// Surrounding spaces are trimmed before validation, so "  ab " is checked and
				// passed on as "ab".
				String projectName = newProjectName.getText().toString().trim();

				if (Validator.isValidProjectName(projectName)) {
					handleProjectNewClick(projectName);
				} else {
					// The error message is formatted with 2 as its argument.
					Toast.makeText(
							ProjectListActivityBase.this,
							getString(
									R.string.invalidProjectNameTheProjectMustBeAtLeastCharactersLong,
									2),
							Toast.LENGTH_SHORT)
							.show();
				}
			} catch (Exception exception) {
				// Exceptions from reading the field, validating or the subclass handler are logged
				// and shown as a short toast.
				logger.error(exception, "The following exception occurred while creating the new project");

				Toast.makeText(ProjectListActivityBase.this, R.string.couldNotCreateProject, Toast.LENGTH_SHORT)
						.show();
			}
		});
	}

	/**
	 * A new dialog is created each time and shown under a fixed tag.
	 */
	private void showProjectHandleDialog() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		DialogFragment dialogFragment = new DialogProjectHandle();
		dialogFragment.show(fragmentManager, "dialog_handle_project");
	}

	@Override
	public void handleGetProjectList(List<ProjectBase> projectList)
	{
		// A null list leaves the current adapter in place and asks the user to refresh. A non-null
		// list, even an empty one, replaces the adapter.
		if (projectList != null)
		{
			arrayAdapter = new ProjectListAdapter(getApplicationContext(), projectList);

			ListView projectListView = (ListView)findViewById(R.id.lvProjects);
			projectListView.setAdapter(arrayAdapter);
		}
		else
		{
			logger.error("Could not get project list. Please press 'Refresh' button");

			Toast.makeText(getApplicationContext(), R.string.pressRefreshToGetProjectList, Toast.LENGTH_SHORT).show();
		}
	}
}
