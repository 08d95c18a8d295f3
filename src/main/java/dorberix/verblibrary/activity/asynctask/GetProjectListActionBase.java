package dorberix.verblibrary.activity.asynctask;

import android.content.Context;

import java.util.Vector;

import dorberix.verblibrary.activity.ProjectListActivityBase;
import dorberix.verblibrary.activity.handler.IGetProjectListHandler;
import dorberix.verblibrary.domain.ProjectBase;

/**
 * Holds everything a project list task needs; the activity given serves both as context and as
 * result handler.
 */
public abstract class GetProjectListActionBase
{
	private Context context = null;
	private IGetProjectListHandler handler = null;
	private String message = null;
	
	public GetProjectListActionBase(ProjectListActivityBase context, String message)
	{
		this.context = context;
		this.handler = context;
		this.message = message;
	}

	public Context getContext()
	{
		return context;
	}

	/**
	 * Returns the projects; a null result makes the activity show the Refresh hint.
	 */
	public abstract Vector<ProjectBase> getProjectList();
	
	public IGetProjectListHandler getHandler()
	{
		return handler;
	}

	public String getMessage()
	{
		return message;
	}
}
