/*
 * Downloads the plot images named in a command's output into a local folder. downloadPlots
 * prepares the folder, scans the output for each token line and fetches each named file from the
 * server's output path for the given server folder, checking first with isInsideFolder that the
 * target stays within the local folder.
 */
package dorberix.anoclite.activity.asynctask.action;

import java.io.File;
import java.io.IOException;

import dorberix.anoclite.backend.IRemote;
import dorberix.anoclite.exception.ConnectException;
import dorberix.anoclite.filesystem.Filesystem;
import dorberix.anoclite.utility.Constant;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

public class PlotDownloadHelper {

	private static final ILogger logger = LogManager.getLogger();
	
	public void downloadPlots(IRemote remote, File localRootFolder, String serverFolder, String output) throws ConnectException {
		String localFolder = localRootFolder.getAbsolutePath();
		File fLocalFolder = new File(localFolder);
		// A missing folder is created; an existing one is passed to cleanDirectory with ".png"
		// before any new plot is fetched.
		if(!fLocalFolder.exists()) {
			fLocalFolder.mkdirs();
		} else {
			Filesystem.getInstance().cleanDirectory(fLocalFolder, ".png");
		}
		// Each plot line is expected to look like "__octavus_output_token=name.png" and ends at a
		// newline or at the end of the output.
		int plotOutputTokenIndex = output.indexOf("__octavus_output_token");
		while(plotOutputTokenIndex != -1) {
			int nextPlotIndex = output.indexOf(Constant.CHARACTER_NEWLINE, plotOutputTokenIndex);
			// A token with no newline after it runs to the end of the output.
			String plotInfo = output.substring(plotOutputTokenIndex, nextPlotIndex == -1 ? output.length() : nextPlotIndex);					
			String [] splittedPlotInfo = plotInfo.split(Constant.CHARACTER_EQUAL);
			// A line that does not split into exactly two parts is skipped, e.g. a token with no
			// separator or with a second one in the file name.
			if(splittedPlotInfo.length == 2) {
				String plotFile = splittedPlotInfo[1].trim();
				String binarySource = Constant.SERVER_ADDRESS + "/octavus/output" + File.separator + serverFolder + File.separator + plotFile;
				String plotFilePathName = localFolder + File.separator + plotFile;
				File localPlotFile = new File(plotFilePathName);
				// Canonical paths resolve "..", so a name such as "../x.png" lands outside the
				// folder and is not downloaded.
				if(isInsideFolder(fLocalFolder, localPlotFile)) {
					logger.debug("Get binary file: " + binarySource);
					logger.debug("Local file: " + plotFilePathName);
					// A ConnectException here propagates, so the remaining plots are not fetched.
					remote.getBinaryFile(binarySource, localPlotFile);
				} else {
					logger.error("[downloadPlots] Plot file is outside of the local folder: " + plotFilePathName);
				}
			}
			// Searching from one past the current token finds the next one and ends the loop once
			// none is left.
			plotOutputTokenIndex = output.indexOf("__octavus_output_token", plotOutputTokenIndex + 1);
		}		
	}

	private static boolean isInsideFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath();
			String target = file.getCanonicalPath();
			// The trailing separator stops a sibling such as "/data/plots2/a.png" from matching
			// the base "/data/plots".
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
}
