/*
 * Carries a path string alongside a File as two public fields with no behaviour.
 */
package dorberix.verblibrary.domain;

import java.io.File;

public class UploadFileInformation
{
	public String path;

	public File file;
}
