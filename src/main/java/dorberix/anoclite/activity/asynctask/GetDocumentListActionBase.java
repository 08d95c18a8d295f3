/*
 * Holds the activity, a message and a project for a document list task, and hands the activity out
 * only as a plain Context. Subclasses produce the result in getDocumentList.
 */
package dorberix.anoclite.activity.asynctask;

import android.content.Context;

import dorberix.anoclite.activity.ProjectListActivityBase;
import dorberix.anoclite.domain.ProjectBase;

/**
 * Holds everything a document list task needs; the activity given is its context.
 */
public abstract class GetDocumentListActionBase
{	
	private Context context = null;
	private String message = null;
	/**
	 * Protected so that subclasses can read the chosen project in getDocumentList.
	 */
	protected ProjectBase project = null;
	
	public GetDocumentListActionBase(ProjectListActivityBase context, String message, ProjectBase project)
	{
		this.context = context;
		this.message = message;
		this.project = project;
	}

	public Context getContext()
	{
		return context;
	}

	public abstract ProjectBase getDocumentList();
	
	public String getMessage()
	{
		return message;
	}
}
