/*
 * Contract for operations against a remote backend: login, registration and user query, command
 * execution, project and M-file management, a generic action call, polling, and downloading a
 * binary file. Every method returns its result directly rather than through a callback, and each
 * one declares the project's ConnectException.
 */
package dorberix.verblibrary.backend;

import java.io.File;

import dorberix.verblibrary.backend.model.ExecuteCommandDataV2;
import dorberix.verblibrary.backend.model.ExecuteCommandResult;
import dorberix.verblibrary.backend.model.LoginData;
import dorberix.verblibrary.backend.model.LoginResult;
import dorberix.verblibrary.backend.model.OctavusCreateMFileData;
import dorberix.verblibrary.backend.model.OctavusCreateMFileResult;
import dorberix.verblibrary.backend.model.OctavusCreateProjectData;
import dorberix.verblibrary.backend.model.OctavusCreateProjectResult;
import dorberix.verblibrary.backend.model.OctavusGetMFilesResult;
import dorberix.verblibrary.backend.model.OctavusGetProjectsResult;
import dorberix.verblibrary.backend.model.OctavusLoadMFileResult;
import dorberix.verblibrary.backend.model.OctavusRenameProjectData;
import dorberix.verblibrary.backend.model.OctavusSaveData;
import dorberix.verblibrary.backend.model.PollScaData;
import dorberix.verblibrary.backend.model.PollScaResult;
import dorberix.verblibrary.backend.model.QueryUserResult;
import dorberix.verblibrary.backend.model.RegisterData;
import dorberix.verblibrary.backend.model.StatusResult;
import dorberix.verblibrary.exception.ConnectException;

public interface IRemote {
    LoginResult login(LoginData loginData) throws ConnectException;

    StatusResult register(RegisterData registerData) throws ConnectException;

    /**
     * Takes no arguments, so the user being queried is not identified by the caller.
     */
    QueryUserResult queryUser() throws ConnectException;

    /**
     * Both command methods share the same parameter and result types and differ only by name.
     */
    ExecuteCommandResult executeCommand(ExecuteCommandDataV2 executeCommandDataV2) throws ConnectException;

    ExecuteCommandResult executeCommandStateless(ExecuteCommandDataV2 executeCommandDataV2) throws ConnectException;

    OctavusGetProjectsResult octavusGetProjects() throws ConnectException;

    OctavusCreateProjectResult octavusCreateProject(OctavusCreateProjectData octavusCreateProjectData) throws ConnectException;

    StatusResult octavusRenameProject(OctavusRenameProjectData octavusRenameProjectData) throws ConnectException;

    /**
     * The id is a boxed Long, so null compiles here; how null is handled is up to the
     * implementation.
     */
    StatusResult octavusChangeProject(Long id) throws ConnectException;

    StatusResult octavusRemoveProject(Long id) throws ConnectException;

    OctavusLoadMFileResult octavusLoadMFile(Long id) throws ConnectException;

    OctavusCreateMFileResult octavusCreateMFile(OctavusCreateMFileData octavusCreateMFileData) throws ConnectException;

    OctavusGetMFilesResult octavusGetMFiles() throws ConnectException;

    StatusResult octavusRemoveMFile(Long id) throws ConnectException;

    StatusResult octavusSave(OctavusSaveData octavusSaveData) throws ConnectException;

    /**
     * Unlike the other methods, this returns an untyped String, leaving any parsing to the caller.
     */
    String executeAction(Object actionData, String controller) throws ConnectException;

    PollScaResult pollSca(PollScaData pollScaData) throws ConnectException;

    /**
     * Writes into target instead of returning data; with a void return, success shows only as the
     * absence of an exception.
     */
    void getBinaryFile(String binaryFileId, File target) throws ConnectException;
}
