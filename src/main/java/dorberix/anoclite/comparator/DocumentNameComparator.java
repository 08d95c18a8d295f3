/*
 * Sorts documents by lowercased name, so "Alpha" comes before "beta". Documents with a null name
 * sort after all named ones and compare equal to each other.
 */
package dorberix.anoclite.comparator;

import java.util.Comparator;

import dorberix.anoclite.domain.Document;

public class DocumentNameComparator implements Comparator<Document>
{	
	@Override
	public int compare(Document firstDocument, Document secondDocument)
	{
		if (firstDocument.getName() == null && secondDocument.getName() == null)
		{
			return 0;
		}
		
		if (firstDocument.getName() == null)
		{
			return 1;
		}

		if (secondDocument.getName() == null)
		{
			return -1;
		}
	
		return firstDocument.getName().toLowerCase().compareTo(secondDocument.getName().toLowerCase());
	}
}
