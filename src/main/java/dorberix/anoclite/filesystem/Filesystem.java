/*
 * Keeps one process-wide instance that reads and writes project files below a root folder set with
 * setRootFolder. prepareRootFolder and the Local/Remote getters depend on that root, so
 * setRootFolder must come first. getLocalProject and isMFileAvailable both rest on a recursive
 * walk that turns each file into a Document, reading text only for .m files. The byte-level
 * readFile feeds the UTF-8 check and the lenient UTF-8 reader, while getText and saveText use
 * character streams. Failures are mostly logged and reported as null or false rather than thrown,
 * except in writeFile.
 */
package dorberix.anoclite.filesystem;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.Arrays;
import java.util.Vector;

import dorberix.anoclite.domain.Document;
import dorberix.anoclite.domain.DocumentType;
import dorberix.anoclite.domain.local.LocalProject;
import dorberix.anoclite.utility.Constant;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

public class Filesystem implements IFilesystem {

	private static final ILogger logger = LogManager.getLogger();

	/**
	 * Created eagerly at class load, so getInstance normally returns it without entering the lock;
	 * volatile makes any later assignment visible to other threads.
	 */
	private static volatile IFilesystem instance = new Filesystem();

	/**
	 * Folder names skipped by the document walk, matched exactly against each directory's own name
	 * at any depth.
	 */
	public static final String[] IGNORE_FOLDERS = new String[] { ".git" };

	/**
	 * Null until setRootFolder is called; until then the Local/Remote getters return null and
	 * prepareRootFolder cannot work.
	 */
	private File rootFolder = null;

	/**
	 * default constructor
	 */
	private Filesystem() {
	}

	/**
	 * Documents innerhalb eines ordners lesen
	 */
	private Vector<Document> getDocuments(File rootFolder) {
		// Walks depth-first in listFiles order and gives every document id -1; a non-directory or
		// unlistable folder yields an empty vector.
		Vector<Document> documents = new Vector<Document>();
		Document document = null;

		if (!rootFolder.isDirectory()) {
			return documents;
		}

		File[] files = rootFolder.listFiles();
		if (files == null) {
			return documents;
		}

		for (File file : files) {
			// The suffix test is case-sensitive, so Main.M becomes a Resource here even though
			// MFileFilter would accept it.
			if (file.isFile() && file.getName().endsWith(".m")) {
				document = new Document(-1, file.getName(), DocumentType.M);
				document.setText(getText(file));
				documents.add(document);
			} else if (file.isFile()) {
				// Other files are resources, listed by name alone as fillProject lists them.
				document = new Document(-1, file.getName(), DocumentType.Resource);
				documents.add(document);
			}

			if (file.isDirectory()) {
				// A match skips the folder and everything beneath it.
				if (!Arrays.asList(IGNORE_FOLDERS).contains(file.getName())) {
					documents.addAll(getDocuments(file));
				}
			}
		}
		return documents;
	}

	/**
	 * Singleton
	 */
	public static IFilesystem getInstance() {
		// Double-checked locking: on the usual path only this unlocked read happens.
		if (Filesystem.instance == null) {
				synchronized (Filesystem.class) {
					if (Filesystem.instance == null) {
						Filesystem.instance = new Filesystem();
					}
				}
		}
		return Filesystem.instance;
	}

	/**
	 * The function reads a file as a byte array.
	 *
	 * @param file File
	 * @return byte[]
	 */
	private byte[] readFile(File file) {
		FileInputStream fis = null;

		try {
			long length = file.length();

			// The array length is an int, so files over Integer.MAX_VALUE bytes are refused rather
			// than truncated.
			if (length > Integer.MAX_VALUE) {
				throw new Exception("[readFile] File is too large.");
			}

			byte[] bytes = new byte[(int) length];

			fis = new FileInputStream(file);

			int offset = 0;
			int numRead = 0;
			// read may return fewer bytes than asked, so keep reading until the array is full or
			// read reports end of stream with -1.
			while (offset < bytes.length && (numRead = fis.read(bytes, offset, bytes.length - offset)) >= 0) {
				offset += numRead;
			}

			// Reaching end of stream early, for example when the file shrank after length() was
			// taken, leaves the array partly filled and counts as failure.
			if (offset < bytes.length) {
				throw new Exception("[readFile] Could not read file.");
			}

			fis.close();

			return bytes;
		} catch (Exception e) {
			logger.error(String.format("[readFile] Could not read file '%s': %s", file.getName(), e.getMessage()));
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					logger.error(
							String.format("[readFile] Could not close file '%s': %s", file.getName(), e.getMessage()));
				}
			}
		}

		// Every failure above ends here, so callers must treat null as unreadable.
		return null;
	}

	@Override
	public void cleanDirectory(File rootFolder, String extension) {
		// Only the top level is scanned; subfolders and their files are left alone.
		if (rootFolder == null || rootFolder.isFile()) {
			return;
		}

		File[] files = rootFolder.listFiles();
		if (files == null) {
			return;
		}

		for (File file : files) {
			// The suffix match is case-sensitive and delete results are ignored, so an undeletable
			// file stays without notice.
			if (file.isFile() && file.getName().endsWith(extension)) {
				file.delete();
			}
		}
	}

	@Override
	public LocalProject getLocalProject(File localProjectFolder, File mainFile) {
		LocalProject localProject = new LocalProject(-1, localProjectFolder.getName());
		Vector<Document> documents = this.getDocuments(localProjectFolder);
		Document mainDocument = null;

		// The first match in walk order wins, compared by file name only and ignoring case, so a
		// same-named file in a subfolder can be picked if the walk reaches it first.
		for (Document document : documents) {
			if (document.getName().equalsIgnoreCase(mainFile.getName())) {
				mainDocument = document;
				break;
			}
		}

		// Puts the main document at index 0; without a match the walk order is kept.
		if (mainDocument != null) {
			documents.remove(mainDocument);
			documents.add(0, mainDocument);
		}

		localProject.setDocuments(documents);

		return localProject;
	}

	public File getLocalRootFolder() {
		if (this.rootFolder != null) {
			// Only builds the path; the folder itself exists only after prepareRootFolder.
			return new File(this.rootFolder.getAbsolutePath() + File.separator + "Local");
		} else {
			return null;
		}
	}

	public File getRemoteRootFolder() {
		if (this.rootFolder != null) {
			return new File(this.rootFolder.getAbsolutePath() + File.separator + "Remote");
		} else {
			return null;
		}
	}

	@Override
	public String getText(File file) {
		// Missing files and directories give an empty string, while read errors below give null,
		// so the two cases stay distinguishable.
		if (!file.exists() || file.isDirectory()) {
			return "";
		}

		StringBuffer sbText = new StringBuffer();
		String line = null;
		BufferedReader reader = null;
		try {
			// FileReader decodes with the platform default charset, unlike readFileAsUtf8.
			reader = new BufferedReader(new FileReader(file));
			while ((line = reader.readLine()) != null) {
				// readLine strips line endings, so every line, the last included, gets
				// Constant.CHARACTER_NEWLINE: a file holding a, CRLF, b comes back as a, newline,
				// b, newline.
				sbText.append(line).append(Constant.CHARACTER_NEWLINE);
			}

		} catch (IOException e) {
			logger.error(e, "[getText] Could not read content of file");
			return null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					logger.error(e, "[getText] Could not close reader");
				}
			}
		}

		return sbText.toString();
	}


	@Override
	public boolean isMFileAvailable(File projectFolder) {
		// Reads the text of every .m file in the tree just to answer yes or no, using the same
		// case-sensitive suffix rule.
		Vector<Document> documents = getDocuments(projectFolder);
		return documents.stream().anyMatch(d -> d.getDocumentType() == DocumentType.M);

	}


	@Override
	public boolean isValidUTF8(File file) {
		byte[] bytes = readFile(file);
		// An unreadable file cannot be shown to be valid.
		if (bytes == null) {
			return false;
		}

		// A fresh decoder reports malformed or unmappable bytes by throwing, which turns bad input
		// into false; an empty file decodes and counts as valid.
		CharsetDecoder utf8Decoder = Charset.forName("UTF-8").newDecoder();

		try {
			utf8Decoder.decode(ByteBuffer.wrap(bytes));
		} catch (CharacterCodingException ex) {
			return false;
		}

		return true;
	}

	@Override
	public boolean move(File sourcefolder, File targetfolder) {
		if (sourcefolder.exists()) {
			// Subfolders are renamed into targetfolder, while plain files directly in sourcefolder
			// are deleted, not moved.
			File[] files = sourcefolder.listFiles();
			for (File f : files) {
				if (f.isDirectory()) {
					// The first failed rename returns false at once, leaving folders already moved
					// in the target and the rest still in the source.
					if (!f.renameTo(new File(targetfolder.getAbsolutePath(), f.getName()))) {
						return false;
					}
				} else {
					f.delete();
				}
			}
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void prepareRootFolder() {
		// Needs setRootFolder first; creates the root, then its Local and Remote subfolders, each
		// only if absent, and ignores mkdirs results.
		File localRootFolder = new File(this.rootFolder.getAbsolutePath());
		if (!localRootFolder.exists()) {
			localRootFolder.mkdirs();
		}

		localRootFolder = new File(this.rootFolder.getAbsolutePath() + File.separator + "Local");
		if (!localRootFolder.exists()) {
			localRootFolder.mkdirs();
		}

		File remoteRootFolder = new File(this.rootFolder.getAbsolutePath() + File.separator + "Remote");
		if (!remoteRootFolder.exists()) {
			remoteRootFolder.mkdirs();
		}
	}

	@Override
	public String readFileAsUtf8(File file) {
		byte[] bytes = readFile(file);
		if (bytes == null) {
			return null;
		}

		// Reading the file as utf-8
		CharsetDecoder utf8Decoder = Charset.forName("UTF-8").newDecoder();
		// With REPLACE and a one-space replacement, each bad byte sequence becomes a space, so bad
		// bytes do not end the decode.
		utf8Decoder.onMalformedInput(CodingErrorAction.REPLACE);
		utf8Decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
		utf8Decoder.replaceWith(" ");

		CharBuffer parsed = null;
		try {
			parsed = utf8Decoder.decode(ByteBuffer.wrap(bytes));
		} catch (CharacterCodingException ex) {
			return null;
		}

		return parsed.toString();
	}

	@Override
	public boolean saveText(String file, String text) {
		BufferedWriter writer = null;
		try {
			File textFile = new File(file);
			// A missing file is recreated together with its parent folders before writing.
			if (!textFile.exists()) {
				logger.info("File " + file + " does not exist. Recreate it.");

				new File(textFile.getParent()).mkdirs();
				// When createNewFile reports false the text is not written, yet true is returned.
				if (!textFile.createNewFile()) {
					logger.warn("Could not recreate file " + file + ". Ignore it.");
					return true;
				}
				writer = new BufferedWriter(new FileWriter(textFile));
				writer.write(text);
				writer.flush();
				return true;
			}

			// FileWriter truncates existing content and writes in the platform default charset.
			writer = new BufferedWriter(new FileWriter(textFile));
			writer.write(text);
			writer.flush();

		} catch (IOException e) {
			logger.error(e, "[saveText] Could not write content to file");
			return false;
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					logger.error(e, "[saveText] Could not close writer");
				}
			}
		}

		return true;
	}

	@Override
	public void setRootFolder(File rootFolder) {
		this.rootFolder = rootFolder;
	}


	@Override
	public boolean tryDeleteDirectory(File dir) {

		// Children are deleted depth-first and their results ignored; a child that stays makes the
		// final delete of dir fail, so false still surfaces.
		if (dir.isDirectory()) {
			String[] children = dir.list();
			// An unlistable directory is reported as not deleted and left untouched.
			if (children == null) {
				return false;
			}
			for (String child : children) {
				tryDeleteDirectory(new File(dir, child));
			}
		}

		// The directory is now empty so delete it
		return dir.delete();
	}

	@Override
	public void writeFile(InputStream stream, File file) throws IOException {

		OutputStream out = null;
		try {
			out = new FileOutputStream(file);

			// Copies in 1024-byte chunks until read returns -1; the input stream is not closed
			// here.
			byte[] buf = new byte[1024];
			int len;
			while ((len = stream.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			out.close();
		} catch (Exception e) {
			logger.error("Could not write file: " + e.getMessage());
			// The caller learns that the file is missing or incomplete.
			throw e;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					logger.error("Could not close output stream: " + e.getMessage());
				}
			}
		}
	}
}
