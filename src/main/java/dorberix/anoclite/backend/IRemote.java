/*
 * Declares the synchronous calls made to the remote backend: file download, raw JSON post, user
 * query, registration, login, polling, command execution, and Octavus project and M-file
 * management. Each call returns a typed result model, or StatusResult when it only reports an
 * outcome. Every call reports failure through the checked ConnectException.
 */
package dorberix.anoclite.backend;

import java.io.File;

import dorberix.anoclite.backend.model.ExecuteCommandDataV2;
import dorberix.anoclite.backend.model.ExecuteCommandResult;
import dorberix.anoclite.backend.model.LoginData;
import dorberix.anoclite.backend.model.LoginResult;
import dorberix.anoclite.backend.model.OctavusCreateMFileData;
import dorberix.anoclite.backend.model.OctavusCreateMFileResult;
import dorberix.anoclite.backend.model.OctavusCreateProjectData;
import dorberix.anoclite.backend.model.OctavusCreateProjectResult;
import dorberix.anoclite.backend.model.OctavusGetMFilesResult;
import dorberix.anoclite.backend.model.OctavusGetProjectsResult;
import dorberix.anoclite.backend.model.OctavusLoadMFileResult;
import dorberix.anoclite.backend.model.OctavusRenameProjectData;
import dorberix.anoclite.backend.model.OctavusSaveData;
import dorberix.anoclite.backend.model.PollScaData;
import dorberix.anoclite.backend.model.PollScaResult;
import dorberix.anoclite.backend.model.QueryUserResult;
import dorberix.anoclite.backend.model.RegisterData;
import dorberix.anoclite.backend.model.StatusResult;
import dorberix.anoclite.exception.ConnectException;

public interface IRemote {
    /**
     * Downloads the file at fileURL into outputFile.
     */
    void getBinaryFile(String fileURL, File outputFile) throws ConnectException;

    /**
     * Posts data as JSON to url and returns the raw response text.
     */
    String executeAction(Object data, String url) throws ConnectException;

    /**
     * Takes no input, unlike the other user calls, which each send a data model.
     */
    QueryUserResult queryUser() throws ConnectException;

    StatusResult register(RegisterData input) throws ConnectException;

    LoginResult login(LoginData input) throws ConnectException;

    PollScaResult pollSca(PollScaData input) throws ConnectException;

    ExecuteCommandResult executeCommand(ExecuteCommandDataV2 input) throws ConnectException;

    /**
     * Takes the same ExecuteCommandDataV2 input and returns the same result type as
     * executeCommand, so callers can switch between the two without changing data models.
     */
    ExecuteCommandResult executeCommandStateless(ExecuteCommandDataV2 input) throws ConnectException;

    OctavusGetProjectsResult octavusGetProjects() throws ConnectException;

    OctavusCreateProjectResult octavusCreateProject(OctavusCreateProjectData input) throws ConnectException;

    /**
     * Identifies the project by its Long id alone and reports back only through StatusResult, the
     * same pattern as octavusRemoveProject.
     */
    StatusResult octavusChangeProject(Long id) throws ConnectException;

    StatusResult octavusRemoveProject(Long id) throws ConnectException;

    StatusResult octavusSave(OctavusSaveData input) throws ConnectException;

    OctavusGetMFilesResult octavusGetMFiles() throws ConnectException;

    /**
     * M-files follow the project pattern: loading and removing take a Long id, while creating
     * takes a data model.
     */
    OctavusLoadMFileResult octavusLoadMFile(Long id) throws ConnectException;

    StatusResult octavusRemoveMFile(Long id) throws ConnectException;

    OctavusCreateMFileResult octavusCreateMFile(OctavusCreateMFileData octavusCreateMFileData) throws ConnectException;

    /**
     * Renaming takes a data model rather than a bare id, and returns the same StatusResult as the
     * other project changes.
     */
    StatusResult octavusRenameProject(OctavusRenameProjectData octavusRenameProjectData) throws ConnectException;
}
