/*
 * Mutable pair of a File and a path string, both public.
 */
package dorberix.anoclite.domain;

import java.io.File;

public class UploadFileInformation {
    public File file;
    public String path;
}
