/*
 * Accepts files whose lower-cased name ends with .m, for use with File.listFiles; directories
 * named that way pass too.
 */
package dorberix.anoclite.filefilter;

import java.io.File;
import java.io.FileFilter;

public class MFileFilter implements FileFilter {

	private final String[] okFileExtensions =  new String[] { ".m" };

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
