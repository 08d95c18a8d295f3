/*
 * Lists the user's projects on the remote server and sends create, rename and remove requests for
 * them, each run as a task whose status result comes back through one of the three handle methods.
 * A request reads the selected project from the list view at the inherited currentProjectPosition
 * and sends its id. The matching handler reads the same position again, then updates the shared
 * arrayAdapter on success or shows a toast on failure. Opening a project loads its documents on
 * the executor thread and then starts the remote editor on the UI thread.
 */
package dorberix.anoclite.activity.remote;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import dorberix.anoclite.R;
import dorberix.anoclite.activity.ProjectListActivityBase;
import dorberix.anoclite.activity.asynctask.ICreateProjectRemoteHandler;
import dorberix.anoclite.activity.asynctask.IRemoveProjectRemoteHandler;
import dorberix.anoclite.activity.asynctask.IRenameProjectRemoteHandler;
import dorberix.anoclite.activity.asynctask.action.CreateProjectRemoteAction;
import dorberix.anoclite.activity.asynctask.action.RemoveProjectRemoteAction;
import dorberix.anoclite.activity.asynctask.action.RenameProjectRemoteAction;
import dorberix.anoclite.activity.asynctask.action.remote.GetDocumentListActionRemote;
import dorberix.anoclite.activity.asynctask.action.remote.GetProjectListActionRemote;
import dorberix.anoclite.activity.asynctask.task.CreateProjectTask;
import dorberix.anoclite.activity.asynctask.task.RemoveProjectTask;
import dorberix.anoclite.activity.asynctask.task.RenameProjectTask;
import dorberix.anoclite.backend.model.OctavusCreateProjectData;
import dorberix.anoclite.backend.model.OctavusCreateProjectResult;
import dorberix.anoclite.backend.model.OctavusRenameProjectData;
import dorberix.anoclite.backend.model.StatusResult;
import dorberix.anoclite.comparator.ProjectNameComparator;
import dorberix.anoclite.domain.ProjectBase;
import dorberix.anoclite.system.SystemInformation;
import dorberix.anoclite.utility.Constant;
import dorberix.anoclite.utility.Language;
import dorberix.anoclite.utility.Validator;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

@SuppressWarnings({"PMD.DataflowAnomalyAnalysis", "PMD.ProperLogger"})
public class RemoteProjectListActivity extends ProjectListActivityBase implements ICreateProjectRemoteHandler, IRemoveProjectRemoteHandler, IRenameProjectRemoteHandler {

	private static final ILogger logger = LogManager.getLogger();

	// Set by renameProject and read by handleRenameRemoteProject; it stays null until the first
	// rename request, so a rename result arriving before one is treated as a failure.
	private String newProjectName = null;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Assigned before super.onCreate, so the inherited field is already set while the base
		// class's creation runs.
		getProjectListAction = new GetProjectListActionRemote(this, this.getResources().getString(R.string.dialogLoadingProjects));

		super.onCreate(savedInstanceState);
	}

	@Override
	public void handleCreateRemoteProject(final OctavusCreateProjectResult ocpr) {
		logger.debug("Create project result: " + ocpr.status);

		// On success the new project is added locally from the id and name in the result, then the
		// list is re-sorted by name so it lands in order without a reload.
		if (ocpr.status == Constant.STATUS_OCTAVUS_OK) {
			// Project created
			arrayAdapter.add(new ProjectBase(ocpr.newProjectId, ocpr.newProjectName));
			arrayAdapter.sort(new ProjectNameComparator());
			arrayAdapter.notifyDataSetChanged();
		} else {
			// Starts from the generic message and is replaced only for the two known statuses; any
			// other failure status shows the generic text.
			int message = R.string.errorProjectNewCouldNotCreateProject;

			if (ocpr.status == Constant.STATUS_OCTAVUS_PROJECT_EXISTS) {
				message = R.string.errorProjectNewProjectAlreadyExists;
			} else if (ocpr.status == Constant.STATUS_OCTAVUS_PROJECT_INVALID_NAME) {
				message = R.string.errorProjectNewInvalidName;
			} else if (ocpr.status == 1013L) {
				// Too many projects
				showMaximumReachedDialog(getString(R.string.errorTooManyProjects, 4));
				// Returning here skips the toast, so this case shows only the dialog.
				return;
			}

			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void handleRemoveRemoteProject(final StatusResult result) {
		logger.debug("Remove project result: " + result.status);
		final ListView listViewProjects = findViewById(R.id.lvProjects);

		try {
			// Why does sonar complain about this?
			// It can throw exceptions if position is large number and will not throw any exceptions if -1 is provided (which is possible)
			@SuppressWarnings("squid:S3655")
			final Object selectedProject = listViewProjects.getItemAtPosition(currentProjectPosition);

			// Any exception from fetching or casting the item lands in the catch below and shows
			// the same toast as a refused status.
			final ProjectBase currentProject = (ProjectBase) selectedProject;

			if (result.status == Constant.STATUS_OCTAVUS_OK) {
				arrayAdapter.remove(currentProject);
			} else {
				Toast.makeText(this, this.getResources().getString(R.string.couldNotRemoveProject), Toast.LENGTH_SHORT).show();
			}
		} catch (final Exception e) {
			logger.error("Could not get project");
			Toast.makeText(this, this.getResources().getString(R.string.couldNotRemoveProject), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void handleRenameRemoteProject(final StatusResult result) {
		logger.debug("Rename project result: " + result.status);
		final ListView listViewProjects = findViewById(R.id.lvProjects);

		try {
			// Why does sonar complain about this?
			// It can throw exceptions if position is large number and will not throw any exceptions if -1 is provided (which is possible)
			@SuppressWarnings("squid:S3655")
			final Object selectedProject = listViewProjects.getItemAtPosition(currentProjectPosition);

			final ProjectBase currentProject = (ProjectBase) selectedProject;

			// The stored name is applied to the item already in the list, then the list is
			// re-sorted; the toast appears if the status is not OK or no name was stored.
			if (result.status == Constant.STATUS_OCTAVUS_OK && newProjectName != null) {
				currentProject.setName(newProjectName);
				arrayAdapter.sort(new ProjectNameComparator());
				arrayAdapter.notifyDataSetChanged();
			} else {
				Toast.makeText(this, this.getResources().getString(R.string.couldNotRenameProject), Toast.LENGTH_SHORT).show();
			}
		} catch (final Exception e) {
			logger.error("Could not get project");
			Toast.makeText(this, this.getResources().getString(R.string.couldNotRenameProject), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void handleProjectListItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		final ListView listViewProjects = findViewById(R.id.lvProjects);
		final Object object = listViewProjects.getItemAtPosition(position);
		final ProjectBase project = (ProjectBase) object;

		// An item that reports itself not valid is ignored without any feedback.
		if (!project.isValid()) {
			return;
		}

		final GetDocumentListActionRemote getDocumentListAction = new GetDocumentListActionRemote(this, this.getResources().getString(R.string.dialogLoadingDocuments), project);

		// getDocumentList runs off the UI thread on the inherited executor, and its result is
		// handed back with runOnUiThread because starting an activity belongs on the UI thread.
		executorService.execute(() -> {
			final ProjectBase p = getDocumentListAction.getDocumentList();

			runOnUiThread(() -> {
				if (p != null) {
					try {
						final Bundle extras = new Bundle();
						// The editor receives the project returned by getDocumentList, not the
						// clicked list item, under the key "project".
						extras.putSerializable("project", p);

						// Set just before the editor starts: 0 when Validator.isAnocPro() is true,
						// otherwise 4, the same number as the project cap in
						// handleProjectNewClick.
						SystemInformation.getInstance().setDocumentLimit(Validator.isAnocPro() ? 0 : 4);

						final Intent intent = new Intent(this, RemoteEditorActivity.class);
						intent.putExtras(extras);
						startActivity(intent);
					} catch (final Exception e) {
						logger.error(e, "Could not start editor");
					}
				} else {
					logger.error("The project could not be found. Restart the application");
				}
			});
		});
	}

	@Override
	protected void handleProjectNewClick(final String name) {
		// Max allowed projects?
		if (!Validator.isAnocPro() && arrayAdapter.getCount() >= 4) {
			showMaximumReachedDialog(getString(R.string.errorTooManyProjects, 4));
			return;
		}

		// The create request carries the device language from Language.getLanguage along with the
		// typed name.
		final OctavusCreateProjectData ocpd = new OctavusCreateProjectData();
		ocpd.language = Language.getLanguage(getApplicationContext());
		ocpd.name = name;

		final CreateProjectRemoteAction action = new CreateProjectRemoteAction(this, this, this.getResources().getString(R.string.dialogCreatingProject), ocpd);

		final CreateProjectTask createProjectTask = new CreateProjectTask(action);
		createProjectTask.execute(new Void[0]);
	}

	@Override
	protected String getPlace() {
		return "Remote";
	}

	@Override
	public void removeCurrentProject() {
		final ListView listViewProjects = findViewById(R.id.lvProjects);

		// Why does sonar complain about this?
		// It can throw exceptions if position is large number and will not throw any exceptions if -1 is provided (which is possible)
		@SuppressWarnings("squid:S3655")
		final Object selectedItem = listViewProjects.getItemAtPosition(currentProjectPosition);

		final ProjectBase projectToRemove = (ProjectBase) selectedItem;

		// A null item or an id of -1 sends nothing, so no dialog or callback follows.
		if (projectToRemove != null && projectToRemove.getId() != -1) {
			final long currentProjectId = projectToRemove.getId();
			final RemoveProjectRemoteAction action = new RemoveProjectRemoteAction(this, this, this.getResources().getString(R.string.dialogRemovingProject), currentProjectId);
			final RemoveProjectTask removeProjectTask = new RemoveProjectTask(action);
			removeProjectTask.execute(new Void[0]);
		}
	}

	@Override
	public void renameProject(final String newName) {
		final ListView listViewProjects = findViewById(R.id.lvProjects);

		// Why does sonar complain about this?
		// It can throw exceptions if position is large number and will not throw any exceptions if -1 is provided (which is possible)
		@SuppressWarnings("squid:S3655")
		final Object selectedItem = listViewProjects.getItemAtPosition(currentProjectPosition);

		final ProjectBase projectToRename = (ProjectBase) selectedItem;

		if (projectToRename != null && projectToRename.getId() != -1) {
			final long currentProjectId = projectToRename.getId();
			// Stored before the request goes out, so handleRenameRemoteProject can apply the same
			// name once the server answers.
			newProjectName = newName;
			final OctavusRenameProjectData data = new OctavusRenameProjectData();
			data.projectId = currentProjectId;
			data.newProjectName = this.newProjectName;

			final RenameProjectRemoteAction action = new RenameProjectRemoteAction(this, this, this.getResources().getString(R.string.dialogRenamingProject), data);
			final RenameProjectTask task = new RenameProjectTask(action);
			task.execute(new Void[0]);
		}
	}
}
