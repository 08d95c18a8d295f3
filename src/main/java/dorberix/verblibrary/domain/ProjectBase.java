/*
 * Holds a project's id, name, sharing state and three lists: documents kept sorted by name, plus
 * two string lists of meta document and meta resource entries. addDocument re-sorts after every
 * insertion and reports where the document landed. Lookups scan the list either by name or by
 * object identity. The getters hand out the live vectors, so a caller that modifies one changes
 * the project itself.
 */
package dorberix.verblibrary.domain;

import java.io.Serializable;
import java.util.Collections;
import java.util.Vector;

import dorberix.verblibrary.comparator.DocumentNameComparator;

public class ProjectBase implements Serializable
{
	private static final long serialVersionUID = -1720736605611127624L;

	protected long id = -1;
	protected String name = null;
	protected ProjectState state = ProjectState.NotShared;
	protected Vector<Document> documents = null;
	protected Vector<String> metaDocuments = null;
	protected Vector<String> metaResources = null;

	public ProjectBase(long id, String name)
	{
		this.id = id;
		this.name = name;
		this.documents = new Vector<>();
		this.metaDocuments = new Vector<>();
		this.metaResources = new Vector<>();
	}

	/**
	 * Sorts with DocumentNameComparator after each add and returns the new position; indexOf uses
	 * equals, so if an equal document was already present the index of the first equal entry is
	 * returned.
	 */
	public int addDocument(Document d)
	{
		documents.add(d);
		Collections.sort(documents, new DocumentNameComparator());
		return documents.indexOf(d);
	}

	public void addMetaDocument(String s)
	{
		metaDocuments.add(s);
	}

	public void addMetaResource(String s)
	{
		metaResources.add(s);
	}

	public void clearDocumentList()
	{
		// Replaces the vector rather than clearing it, so a list obtained earlier from
		// getDocumentList keeps the old documents.
		documents = new Vector<>();
	}

	public Document getDocumentByName(String name)
	{
		// Returns the first document whose name equals the argument, or null when none does or the
		// list is empty.
		Document result = null;
		if (documents != null && documents.size() > 0)
		{
			for (Document d : documents)
			{
				if (d.getName().equals(name))
				{
					result = d;
					break;
				}
			}
		}
		return result;
	}

	public int getDocumentIndex(Document document)
	{
		int result = -1;
		if (documents != null && documents.size() > 0)
		{
			int index = 0;
			for (Document d : documents)
			{
				// Compares by reference, unlike the equals-based indexOf in addDocument; -1 means
				// not found.
				if (d == document)
				{
					result = index;
					break;
				}
				index++;
			}
		}
		return result;
	}

	public Vector<Document> getDocumentList()
	{
		return documents;
	}

	public long getId()
	{
		return id;
	}

	public Vector<String> getMetaDocuments()
	{
		return metaDocuments;
	}

	public Vector<String> getMetaResources()
	{
		return metaResources;
	}

	public String getName()
	{
		return name;
	}

	public ProjectState getProjectState()
	{
		return state;
	}

	public void removeDocument(Document d)
	{
		documents.remove(d);
	}

	public void setDocuments(Vector<Document> d)
	{
		documents = d;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String toString()
	{
		return name;
	}
}
