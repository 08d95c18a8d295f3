/*
 * A Dropbox implementation of the cloud syncer, created lazily as one instance per process. The
 * Dropbox credential is kept as a serialized DbxCredential in the default shared preferences under
 * "credential", and linking means only that this entry exists. startAuthentication begins the
 * OAuth flow. A later call to authenticate picks up its result, stores it and builds the shared
 * static client through initDbx. Every file operation uses that static client directly, so
 * authenticate or the rebuild in handleError must run before them, and unlink clears both the
 * client and the stored entry. search pages through a folder listing and turns each entry into a
 * CloudItem.
 */
package dorberix.verblibrary.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderErrorException;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import dorberix.verblibrary.service.domain.CloudItem;
import dorberix.verblibrary.utility.Constant;
import dorberix.verblibrary.utility.Global;
import dorberix.verblibrary.utility.logger.ILogger;
import dorberix.verblibrary.utility.logger.LogManager;

public class DropboxV2Syncer extends CloudSyncer {
	private static final ILogger logger = LogManager.getLogger();
	/**
	 * Volatile so that the double-checked locking in getInstance never hands another thread a
	 * half-built instance.
	 */
	private static volatile DropboxV2Syncer synchronizer = null;
	/**
	 * Shared by every call and null until initDbx or handleError builds it. unlink sets it back to
	 * null, and the file operations dereference it without a check.
	 */
	private static DbxClientV2 sDbxClient;
	/**
	 * Client identifier passed to DbxRequestConfig each time a request config is built.
	 */
	private final String DB_CONFIG_ID = "dorberix.com/1.0";

	private DropboxV2Syncer(Context context) {
		super(context);
	}

	/**
	 * Only the context from the first call reaches the constructor; later calls return the same
	 * instance and ignore their argument.
	 */
	public static DropboxV2Syncer getInstance(Context context) {
		if (synchronizer == null) {
			synchronized (DropboxV2Syncer.class) {
				if (synchronizer == null) {
					synchronizer = new DropboxV2Syncer(context);
				}
			}
		}
		return synchronizer;
	}

	@Override
	public void setRootFolderLocation() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		String location = prefs.getString(
				"prefDropboxLocation", "");
		// A missing or empty preference keeps the folder values already held; for example, a
		// stored "Notes" gives a root of "Notes" and a slashed root of the separator followed by
		// "Notes".
		if (location == null || location.equals("")) {
			// nothing to do, keep default
		} else {
			cloudRootFolder = location;
			cloudRootFolderWithSlash = Constant.CHARACTER_SEPARATOR
					+ cloudRootFolder;
		}
	}

	@Override
	protected Date createFolder(String folder) throws DbxException {
		if (folder == null || folder.length() == 0) {
			logger.warn(
					"[createFolder] The folder to create is not set. Do nothing");
			// sneakyThrow lets a checked Exception escape a method that only declares DbxException.
			throw sneakyThrow(new Exception(
					"[createFolder] The folder to create is not set. Do nothing"));
		}
		// Dropbox paths must be absolute, so a relative name is rejected with an exception rather
		// than created.
		if (!folder.startsWith(Constant.CHARACTER_SEPARATOR)) {
			logger.warn("[createFolder] The folder " + folder
					+ " does not start with a "
					+ Constant.CHARACTER_SEPARATOR
					+ ". Do nothing");
			throw sneakyThrow(new Exception("[createFolder] The folder " + folder
					+ " does not start with a "
					+ Constant.CHARACTER_SEPARATOR + ". Do nothing"));
		}
		sDbxClient.files().createFolderV2(folder);
		// No date is reported for a new folder, so the result is null on success.
		return null;
	}

	@Override
	protected void deleteFile(String fileOrFolder) throws DbxException {
		// Unlike createFolder, an empty path here only logs and returns without throwing.
		if (fileOrFolder == null || fileOrFolder.length() == 0) {
			logger.warn("[deleteFile] The file to delete is not set. Do nothing");
			return;
		}
		sDbxClient.files().delete(fileOrFolder);
	}

	@Override
	protected void deleteFolder(String folder) throws DbxException {
		if (folder == null || folder.length() == 0) {
			logger.warn(
					"[deleteFolder] The folder to delete is not set. Do nothing");
			return;
		}
		// The same Dropbox delete call serves both files and folders.
		sDbxClient.files().delete(folder);
	}

	@Override
	protected Date downloadFile(String cloudFile, File localFile)
			throws IOException, DbxException {
		// A missing path or target file is thrown to the caller, as in createFolder.
		if (cloudFile == null || cloudFile.length() == 0 ||
				localFile == null) {
			logger.warn("[downloadFile] The file to download is not set. Do nothing.");
			throw sneakyThrow(new Exception(
					"[downloadFile] The file to download is not set. Do nothing."));
		}
		FileOutputStream outputStream = null;
		try {
			// The stream is closed in the finally block even when the download or the metadata
			// request throws.
			outputStream = new FileOutputStream(localFile);
			sDbxClient.files().download(cloudFile)
					.download(outputStream);
			// A second request fetches the dates after the download; cloudFile must name a file,
			// since the result is cast to FileMetadata.
			FileMetadata file = (FileMetadata) sDbxClient.files()
					.getMetadata(cloudFile);
			return getModified(file);
		} finally {
			if (outputStream != null) {
				outputStream.close();
			}
		}
	}

	@Override
	protected void handleError(CloudSyncerError error) {
        // store the last error in global variable to show it on preference
        // screen
        Global.lastCloudSyncerError = error;
        // Only an invalid token triggers a rebuild of the client from the stored credential; any
        // other error is just recorded, and a parse failure is logged while the old client stays
        // in place.
        if (error.getType() == CloudSyncerError.Type.InvalidAccessToken) {
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(context);
			String credentialString = preferences.getString(
					"credential", null);
			try {
				logger.info("[handleError] Update credential");
				DbxCredential credential = DbxCredential.Reader.readFully(credentialString);
				sDbxClient = new DbxClientV2(getRequestConfig(),
						credential);
			} catch (Exception e) {
				logger.error(e,
						"[handleError] Something went wrong parsing credential");
			}
		}
	}

	@Override
	public boolean isLinked() {
		// The stored credential is not checked against Dropbox; its mere presence counts as
		// linked.
		return hasToken();
	}

	@Override
	protected Date uploadFile(String cloudFile, InputStream inputStream,
			long totalSize, String changeTag) {
		// Every throwable, including the precondition exception below, is rethrown unchanged
		// through sneakyThrow even though the method declares none.
		try {
			if (cloudFile == null || cloudFile.length() == 0 ||
					inputStream == null) {
				logger.warn("[uploadFile] The file to upload is not set. Do nothing.");
				throw new Exception(
						"[uploadFile] The file to upload is not set. Do nothing.");
			}
			
			// WriteMode.OVERWRITE replaces whatever is at the path without any revision check.
			FileMetadata file = sDbxClient.files()
					.uploadBuilder(cloudFile)
					.withMode(WriteMode.OVERWRITE)
					.uploadAndFinish(inputStream);
			return getModified(file);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	public void unlink() {
		// Clearing the client means initDbx will build a new one on the next authenticate call.
		sDbxClient = null;
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("credential");
		editor.apply();
	}

    @Override
	public boolean authenticate() {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Holds the result of the last completed OAuth flow, or null; when it is null, the
		// credential already stored is used instead.
		DbxCredential credential = Auth.getDbxCredential();

		if (credential != null) {
			// Dropbox is authenticated
			logger.info("[authenticate] Store credential");
			preferences.edit()
					.putString("credential",
							DbxCredential.Writer.writeToString(credential))
					.apply();
		}

		// initDbx returns early when a client already exists, so a newly stored credential only
		// takes effect once the client is null; the method reports true even when no client could
		// be built.
		initDbx();
		return true;
	}

	@Override
	protected List<CloudItem> search(String location) throws DbxException {
		List<CloudItem> list = new ArrayList<CloudItem>();

		// The Dropbox API names the root folder with an empty path, so "/" is turned into "".
		if (location.equals("/")) {
			location = "";
		}
		try {
			ListFolderResult result = sDbxClient.files().listFolder(
					location);
			// Keeps paging while result.getHasMore() reports more entries, passing the cursor from
			// result.getCursor().
			while (true) {
				handleListFolder(result, location, list);
				if (!result.getHasMore()) {
					break;
				}

				result = sDbxClient.files().listFolderContinue(
						result.getCursor());
			}
		} catch (ListFolderErrorException e) {
			logger.warn("Can't read folder " + location
					+ ". Assume is was deleted. Do nothing.");
		}
		return list;
	}

	@Override
	public Intent startAuthentication() {
		// The flow finishes outside this call, and authenticate later reads its result through
		// Auth.getDbxCredential; no Intent is returned for the caller to launch.
		Auth.startOAuth2PKCE(context, appKeyDropbox, getRequestConfig(),
				Arrays.asList(
						"account_info.read",
						"files.metadata.write",
						"files.metadata.read", 
						"files.content.write",
						"files.content.read",
						"sharing.write",
						"sharing.read",
						"file_requests.write",
						"file_requests.read",
						"contacts.write"
						));
		return null;
	}

	/**
	 * Picks the later of the client and server times; for example, client 10:05 and server 10:00
	 * give 10:05, and equal times give the server time.
	 */
	private Date getModified(FileMetadata file) {
		if (file.getClientModified().getTime() > file
				.getServerModified().getTime())
			return file.getClientModified();
		return file.getServerModified();
	}

	private DbxRequestConfig getRequestConfig() {
		// Each call builds a new config with a new OkHttp client.
		return DbxRequestConfig.newBuilder(DB_CONFIG_ID)
				.withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()))
				.build();
	}

	private void handleListFolder(ListFolderResult result,
			String location, List<CloudItem> list) {
		for (Metadata metadata : result.getEntries()) {
			String name = metadata.getName();
			// Metadata that is neither a folder nor a file becomes a non-directory item with no
			// date and no revision.
			Boolean isDirectory = (metadata instanceof FolderMetadata);
			Boolean isFile = (metadata instanceof FileMetadata);
			Date modified = null;
			String rev = null;
			if (isFile) {
				modified = getModified((FileMetadata) metadata);
				rev = ((FileMetadata) metadata).getRev();
			}

			CloudItem item = new CloudItem();
			// For the root, passed in as the empty location, the path is the separator followed by
			// the name; for a folder, the separator joins location and name. The item name is
			// always the separator followed by the entry name.
			String tmp = location.equals(Constant.CHARACTER_SEPARATOR) ? location
					: location + Constant.CHARACTER_SEPARATOR;
			item.setAbsolutePath(tmp + name);
			item.setName(Constant.CHARACTER_SEPARATOR + name);
			item.setDirectory(isDirectory);
			item.setModifiedAt(modified);
			item.setRevision(rev);
			list.add(item);
		}
	}

	private boolean hasToken() {
		// Without a context the preferences cannot be read, so the syncer counts as unlinked.
		if (context == null)
			return false;
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		String accessToken = preferences.getString(
				"credential", null);
		return (accessToken != null);
	}

	private void initDbx() {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		String accessToken = preferences.getString(
				"credential", null);
		// An existing client is kept, so the credential read above is used only when no client
		// exists yet.
		if (sDbxClient != null) {
			logger.info("[initDbx] Client already set");
			return;
		}
		try {
			logger.info("[initDbx] Update credential");
			// A parse failure is only logged, which leaves the client null for the file operations
			// that follow.
			DbxCredential credential = DbxCredential.Reader.readFully(accessToken);
			sDbxClient = new DbxClientV2(getRequestConfig(),
					credential);
		} catch (Exception e) {
			logger.error(e,
					"[initDbx] Something went wrong parsing credential");
		}
	}

	// rethrows any throwable without having to declare it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased and never checked, so the original throwable propagates
		// unchanged; the return type only lets callers write "throw".
		throw (T) thrown;
	}

}
