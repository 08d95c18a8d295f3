/*
 * Status result that adds output, error, working directory and other string fields, all null until
 * set.
 */
package dorberix.verblibrary.backend.model;

public class ExecuteCommandResult extends StatusResult {
    public String output = null;
    public String error = null;
    public String unallowedCommands = null;
    public String workingDirectory = null;
    public String firstUploadedFileName = null;
}
