/*
 * Declares the file operations that Filesystem implements: reading and checking text, saving and
 * copying files, deleting and moving folders, building a LocalProject from a folder, and managing
 * the Local/Remote layout under a root folder.
 */
package dorberix.anoclite.filesystem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import dorberix.anoclite.domain.local.LocalProject;

public interface IFilesystem {

	void cleanDirectory(File rootFolder, String extension);

	LocalProject getLocalProject(File localProjectFolder, File mainFile);

	File getLocalRootFolder();

	File getRemoteRootFolder();

	String getText(File file);

	boolean isMFileAvailable(File localProjectFolder);

	boolean isValidUTF8(File file);

	boolean move(File file, File targetfolder);

	void prepareRootFolder();

	String readFileAsUtf8(File file);

	boolean saveText(String file, String text);

	void setRootFolder(File mainFolder);

	boolean tryDeleteDirectory(File dir);

	void writeFile(InputStream stream, File file) throws IOException;
}
