/*
 * Holds the activity and a message for a project list task, and hands the activity out only as a
 * plain Context. Subclasses build the list in getProjectList.
 */
package dorberix.anoclite.activity.asynctask;

import android.content.Context;

import java.util.Vector;

import dorberix.anoclite.activity.ProjectListActivityBase;
import dorberix.anoclite.domain.ProjectBase;

/**
 * Holds everything a project list task needs; the activity given is its context.
 */
public abstract class GetProjectListActionBase
{
	private Context context = null;
	private String message = null;
	
	public GetProjectListActionBase(ProjectListActivityBase context, String message)
	{
		this.context = context;
		this.message = message;
	}

	public Context getContext()
	{
		return context;
	}

	public abstract Vector<ProjectBase> getProjectList();
	
	public String getMessage()
	{
		return message;
	}
}
