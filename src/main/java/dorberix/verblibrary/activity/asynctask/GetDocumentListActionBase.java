package dorberix.verblibrary.activity.asynctask;

import android.content.Context;

import dorberix.verblibrary.activity.ProjectListActivityBase;
import dorberix.verblibrary.activity.handler.IGetDocumentListHandler;
import dorberix.verblibrary.domain.ProjectBase;

/**
 * Holds everything a document list task needs; the activity given serves both as context and as
 * result handler.
 */
public abstract class GetDocumentListActionBase
{	
	private Context context = null;
	private IGetDocumentListHandler handler = null;
	private String message = null;
	protected ProjectBase project = null;
	
	public GetDocumentListActionBase(ProjectListActivityBase context, String message, ProjectBase project)
	{
		this.context = context;
		this.handler = context;
		this.message = message;
		this.project = project;
	}

	public Context getContext()
	{
		return context;
	}

	/**
	 * Returns the project with its documents; it is presumably run off the UI thread by the task.
	 */
	public abstract ProjectBase getDocumentList();
	
	public IGetDocumentListHandler getHandler()
	{
		return handler;
	}

	public String getMessage()
	{
		return message;
	}
}
