package dorberix.anoclite.activity.local;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import dorberix.anoclite.R;
import dorberix.anoclite.activity.ProjectListActivityBase;
import dorberix.anoclite.activity.asynctask.action.local.GetProjectListActionLocal;
import dorberix.anoclite.activity.asynctask.action.local.LocalProjectManager;
import dorberix.anoclite.activity.dialog.DialogGitClone;
import dorberix.anoclite.comparator.ProjectNameComparator;
import dorberix.anoclite.domain.ProjectBase;
import dorberix.anoclite.filesystem.Filesystem;
import dorberix.anoclite.filesystem.IFilesystem;
import dorberix.anoclite.system.SystemInformation;
import dorberix.anoclite.utility.Validator;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

/**
 * Project list for projects kept as folders under the local root folder; each project is a
 * directory named after the project, and its documents are the files inside it.
 */
public class LocalProjectListActivity extends ProjectListActivityBase {
    // Create an instance of your logger.
    private static final ILogger logger = LogManager.getLogger();
    /**
     * Shared filesystem instance; every path below is built from its local root folder plus the
     * project name.
     */
    private IFilesystem filesystem = Filesystem.getInstance();

    @Override
    protected String getPlace() {
        return "Local";
    }

    @Override
    protected void handleProjectListItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            ListView lv = findViewById(R.id.lvProjects);
            // Get the selected project.
            ProjectBase selectedProject = (ProjectBase) lv.getItemAtPosition(position);

            // Clicks on invalid entries are ignored, so no editor opens and no limit dialog is
            // shown for them.
            if (!selectedProject.isValid()) {
                return;
            }

            // Check that the user has not reached the maximum number of projects.
            if (!Validator.isAnocPro() && lv.getAdapter().getCount() > 4) {
                // Show that the user has reached the maximum number of projects.
                showMaximumReachedDialog(String.format(getString(R.string.errorTooManyProjects), 4));
                return;
            }

            // Check that the user has not reached the maximum number of documents.
            int numberOfMDocuments = 0;

            // Only documents ending in ".m", in any letter case, count toward the limit, so
            // "Main.M" counts and other files do not.
            for (String documentName : selectedProject.getMetaDocuments()) {
                String lowerCase = documentName.toLowerCase();

                if (lowerCase.endsWith(".m")) {
                    numberOfMDocuments++;
                }
            }

            // Without Pro a project with 3 or more .m documents cannot be opened; 2 is the most
            // allowed.
            if (!Validator.isAnocPro() && numberOfMDocuments > 2) {
                // Show that the user has reached the maximum number of documents.
                showMaximumReachedDialog(getString(R.string.errorTooManyDocuments, 2));
                return;
            }

            // Fill the project.
            executorService.execute(() -> {
                LocalProjectManager localProjectManager = new LocalProjectManager(filesystem);
                localProjectManager.fillProject(selectedProject);

                runOnUiThread(() -> {
                    try {
                        // Store the selected project.
                        Bundle b = new Bundle();
                        // The editor gets the filled project through the "project" extra, so it
                        // must be put in only after fillProject has returned.
                        b.putSerializable("project", selectedProject);

                        // Set the document limit.
                        SystemInformation.getInstance().setDocumentLimit(Validator.isAnocPro() ? 0 : 2);

                        // Open the editor.
                        Intent intent = new Intent(LocalProjectListActivity.this, LocalEditorActivity.class);
                        intent.putExtras(b);
                        startActivity(intent);
                    } catch (Exception ex) {
                        // Log the error.
                        logger.error(ex, "The project could not be found. Restart the application");
                    }
                });
            });
        } catch (Exception ex) {
            // Log the error.
            logger.error(ex, "Could not load project.");

            // Tell the user.
            Toast.makeText(LocalProjectListActivity.this, R.string.errorCouldntLoadProject, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void handleProjectNewClick(String newProjectName) {
        try {
            // Check that the user has not reached the maximum number of projects.
            if (!Validator.isAnocPro() && arrayAdapter.getCount() >= 4) {
                // Show that the user has reached the maximum number of projects.
                showMaximumReachedDialog(getString(R.string.errorTooManyProjects, 4));
                return;
            }

            // Check that the path does not exist.
            String newProjectPath = filesystem.getLocalRootFolder().getAbsolutePath() + File.separator + newProjectName;
            File newProjectFile = new File(newProjectPath);

            // An existing file or folder of the same name blocks creation, so an existing project
            // is never overwritten.
            if (newProjectFile.exists()) {
                Toast.makeText(LocalProjectListActivity.this, R.string.errorProjectNewProjectAlreadyExists, Toast.LENGTH_SHORT).show();
                return;
            }

            // Create the project directory.
            if (!newProjectFile.mkdirs()) {
                Toast.makeText(LocalProjectListActivity.this, R.string.couldNotCreateRootDocument, Toast.LENGTH_SHORT).show();
                return;
            }

            // Create the project file main.m.
            String mainFile = newProjectPath + File.separator + "main.m";
            File mainFileFile = new File(mainFile);

            try {
                // createNewFile returns false if main.m already exists; in that case the template
                // is not written.
                if (!mainFileFile.createNewFile()) {
                    Toast.makeText(LocalProjectListActivity.this, R.string.couldNotCreateRootDocument, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Write the template to the file.
                try (Writer writer = new FileWriter(mainFileFile)) {
                    writer.append(getString(R.string.templateNewProject));
                }

                // Add the new project to the list.
                ProjectBase newProject = new ProjectBase(-1L, newProjectName);
                newProject.addMetaDocument("main.m");
                arrayAdapter.add(newProject);
                // The list is re-sorted by name after each add so the new project appears in
                // order.
                arrayAdapter.sort(new ProjectNameComparator());
                arrayAdapter.notifyDataSetChanged();
            } catch (IOException ex) {
                // Log the exception.
                logger.error(ex, "The following exception occurred while creating the new project");

                // Tell the user.
                Toast.makeText(LocalProjectListActivity.this, R.string.couldNotCreateRootDocument, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception ex) {
            // Log the error.
            logger.error(ex, "Could not create project.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The list action must be assigned before super.onCreate, which may start loading the
        // projects.
        getProjectListAction = new GetProjectListActionLocal(this, getResources().getString(R.string.dialogLoadingProjects));

        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base class handles its own menu items first; only the git clone item is handled and
        // reported here.
        super.onOptionsItemSelected(item);

        int id = item.getItemId();

        // Handle item selection
        if (id == R.id.menuItemGitClone) {
            showGitClone();
            return true;
        }

        return false;
    }

    @Override
    public void removeCurrentProject() {
        ListView listView = findViewById(R.id.lvProjects);

        ProjectBase currentProject = (ProjectBase) listView.getItemAtPosition(currentProjectPosition);

        // A position that no longer holds a project is ignored.
        if (currentProject == null) {
            return;
        }

        String currentProjectFolderPath = filesystem.getLocalRootFolder().getAbsolutePath() + File.separator + currentProject.getName();
        File currentProjectFolder = new File(currentProjectFolderPath);

        // Delete folder.
        if (!filesystem.tryDeleteDirectory(currentProjectFolder)) {
            Toast.makeText(this, getResources().getString(R.string.couldNotRemoveProject), Toast.LENGTH_SHORT).show();
            return;
        }

        // Remove project.
        arrayAdapter.remove(currentProject);
    }

    @Override
    public void renameProject(String newName) {
        ListView lvProjects = findViewById(R.id.lvProjects);
        ProjectBase currentProject = (ProjectBase) lvProjects.getItemAtPosition(currentProjectPosition);

        String currentProjectPath = filesystem.getLocalRootFolder().getAbsolutePath() + File.separator + currentProject.getName();
        File currentProjectFolderFile = new File(currentProjectPath);

        // The new folder is a sibling of the old one under the same root.
        String newProjectPath = currentProjectFolderFile.getParent() + File.separator + newName;
        File newProjectFolderFile = new File(newProjectPath);

        // Check if the new project name already exists.
        if (newProjectFolderFile.exists()) {
            Toast.makeText(this, R.string.errorProjectNewProjectAlreadyExists, Toast.LENGTH_SHORT).show();
            return;
        }

        // Rename the folder.
        if (!currentProjectFolderFile.renameTo(newProjectFolderFile)) {
            Toast.makeText(this, R.string.couldNotRenameProject, Toast.LENGTH_SHORT).show();
            return;
        }

        // Update the project name and resort the list.
        currentProject.setName(newName);
        arrayAdapter.sort(new ProjectNameComparator());
        arrayAdapter.notifyDataSetChanged();
    }

    public void showGitClone() {
        // Create an instance of the dialog fragment and show it.
        DialogGitClone dialog = new DialogGitClone();
        dialog.show(getSupportFragmentManager(), "dialogGitClone");
    }
}
