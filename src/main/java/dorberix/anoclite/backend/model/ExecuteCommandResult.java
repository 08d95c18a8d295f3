/*
 * Result of running a command: the inherited status plus five text fields, each null until set.
 */
package dorberix.anoclite.backend.model;

public class ExecuteCommandResult extends StatusResult
{	
	public String output = null;
	public String error = null;
	public String unallowedCommands = null;
	public String workingDirectory = null;
	public String firstUploadedFileName = null;
}
