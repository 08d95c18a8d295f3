/*
 * Accepts any File whose name, lower-cased, ends with .pdf, so Report.PDF passes; directories are
 * not excluded either.
 */
package dorberix.anoclite.filefilter;

import java.io.File;
import java.io.FileFilter;

public class PdfFileFilter  implements FileFilter{


	private final String[] okFileExtensions =  new String[] { ".pdf" };

	@Override
	public boolean accept(File file) {
		for (String extension : okFileExtensions) {
			if (file.getName().toLowerCase().endsWith(extension)) {
				return true;
			}
		}
		return false;
	}

}
