/*
 * Carries out CloudSyncer's file operations against the Dropbox API v2: listing folders into
 * CloudItem lists, uploading, downloading, creating and deleting paths. getInstance hands out a
 * single instance, and every file operation goes through one static DbxClientV2.
 * startAuthentication opens the PKCE OAuth flow; authenticate then saves the returned credential
 * under the "credential" preference and builds the client from it, so it must run before any file
 * operation. unlink drops both, and handleError rebuilds the client after an invalid-token error.
 */
package dorberix.anoclite.service;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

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

import okhttp3.Request;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import dorberix.anoclite.service.domain.CloudItem;
import dorberix.anoclite.utility.Constant;
import dorberix.anoclite.utility.Global;
import dorberix.anoclite.utility.StringUtility;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

public class DropboxV2Syncer extends CloudSyncer {

    private static final ILogger logger = LogManager.getLogger();
    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a
     * half-built instance.
     */
    private static volatile DropboxV2Syncer synchronizer = null;
    private final String DB_CONFIG_ID = "dorberix.com/1.0";
    /**
     * Shared by all callers: set by initDbx or handleError and cleared by unlink. The file
     * operations use it without a null check, so authenticate must have built it first.
     */
    private static DbxClientV2 sDbxClient;

    private DropboxV2Syncer(Context context) {
        super(context);
    }

    /**
     * Only the first call creates the instance, so the context from that call is the one kept and
     * contexts passed later are ignored.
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

    /**
     * Returns the later of the client and server modification times; client 10:05 and server 10:03
     * give 10:05, and a tie gives the server time.
     */
    private Date getModified(FileMetadata file) {
        if (file.getClientModified().getTime() > file.getServerModified().getTime()) {
            return file.getClientModified();
        }

        return file.getServerModified();
    }

    private DbxRequestConfig getRequestConfig() {
        // anoclite.dropbox.url (e.g. http://127.0.0.1:PORT, unset by default) sends every call to another server.
        final String dbxUrl = System.getProperty("anoclite.dropbox.url");
        OkHttp3Requestor requestor = dbxUrl == null ? new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient())
                : new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()) {
                    @Override protected void configureRequest(Request.Builder r) {
                        r.url(r.build().url().toString().replaceFirst("^https://[^/]+", dbxUrl));
                    }
                };
        DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder(DB_CONFIG_ID)
                .withHttpRequestor(requestor)
                .build();

        return requestConfig;
    }

    /**
     * Appends one CloudItem per entry of a single result page; search calls it once per page, so
     * the list grows across pages.
     */
    private void handleListFolder(ListFolderResult result, String cloudLocalWithoutRoot, List<CloudItem> cloudItemList) {
        for (Metadata metadata : result.getEntries()) {
            String name = metadata.getName();
            boolean directory = metadata instanceof FolderMetadata;
            // Modified date and revision stay null for folders and any other entry that is not a
            // file.
            Date modified = null;
            String revision = null;

            if (metadata instanceof FileMetadata) {
                FileMetadata file = (FileMetadata) metadata;
                modified = getModified(file);
                revision = file.getRev();
            }

            CloudItem cloudItem = new CloudItem();
            // Joins folder and name with one separator. For folder F and entry a.txt the path is F
            // + separator + a.txt; search passes an empty folder for the root, which gives
            // separator + a.txt.
            cloudItem.setAbsolutePath((cloudLocalWithoutRoot.equals(Constant.CHARACTER_SEPARATOR) ? cloudLocalWithoutRoot : cloudLocalWithoutRoot + Constant.CHARACTER_SEPARATOR) + name);
            cloudItem.setName(Constant.CHARACTER_SEPARATOR + name);
            cloudItem.setDirectory(directory);
            cloudItem.setModifiedAt(modified);
            cloudItem.setRevision(revision);
            cloudItemList.add(cloudItem);
        }
    }

    /**
     * Only checks that a credential string is stored, not that it parses or is still accepted;
     * returns false when there is no context.
     */
    private boolean hasToken() {
        if (context == null) {
            return false;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String storedCredential = prefs.getString("credential", null);

        return storedCredential != null;
    }

    /**
     * Builds the shared client from the stored credential only once; when a client already exists
     * it returns without rereading, so a newly stored credential is not picked up here.
     */
    private void initDbx() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String storedCredential = prefs.getString("credential", null);

        if (sDbxClient != null) {
            logger.info("[initDbx] Client already set");
            return;
        }

        // If the stored text can't be read as a credential, the error is logged and the client
        // stays unset.
        try {
            logger.info("[initDbx] Update credential");
            DbxCredential credential = DbxCredential.Reader.readFully(storedCredential);
            sDbxClient = new DbxClientV2(getRequestConfig(), credential);
        } catch (Exception e) {
            logger.error(e, "[initDbx] Something went wrong parsing credential");
        }
    }

    /**
     * Always returns true; whether a client exists afterwards depends on initDbx.
     */
    @Override
    public boolean authenticate() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Non-null only once the OAuth flow started by startAuthentication has completed;
        // otherwise the saved credential is left as it is.
        DbxCredential credential = Auth.getDbxCredential();
        if (credential != null) {
            logger.info("[authenticate] Store credential");
            prefs.edit().putString("credential", DbxCredential.Writer.writeToString(credential)).apply();
        }

        initDbx();

        return true;
    }

    /**
     * Throws for an empty path or one not starting with the separator; otherwise creates the
     * folder and returns null, since no date is taken from the result.
     */
    @Override
    protected Date createFolder(String cloudLocal) throws Exception {

        if (cloudLocal == null || cloudLocal.length() == 0) {
            logger.warn("[createFolder] The folder to create is not set. Do nothing");
            throw new Exception("[createFolder] The folder to create is not set. Do nothing");
        } else if (!cloudLocal.startsWith(Constant.CHARACTER_SEPARATOR)) {
            logger.warn("[createFolder] The folder " + cloudLocal + " does not start with a " + Constant.CHARACTER_SEPARATOR + ". Do nothing");
            throw new Exception("[createFolder] The folder " + cloudLocal + " does not start with a " + Constant.CHARACTER_SEPARATOR + ". Do nothing");
        } else {
            sDbxClient.files().createFolderV2(cloudLocal);
            return null;
        }
    }

    /**
     * An empty or null path is only logged and no exception is thrown, unlike createFolder.
     */
    @Override
    protected void deleteFile(String cloudLocal) throws DbxException {
        if (cloudLocal == null || cloudLocal.length() == 0) {
            logger.warn("[deleteFile] The file to delete is not set. Do nothing");
        } else {
            sDbxClient.files().delete(cloudLocal);
        }
    }

    @Override
    protected void deleteFolder(String cloudLocal) throws DbxException {
        if (cloudLocal == null || cloudLocal.length() == 0) {
            logger.warn("[deleteFolder] The folder to delete is not set. Do nothing");
        } else {
            sDbxClient.files().delete(cloudLocal);
        }
    }

    /**
     * Streams the file into local, then fetches its metadata in a second call to get the later
     * modification time; finally closes the stream even when either call throws.
     */
    @Override
    protected Date downloadFile(String cloudLocal, File local) throws Exception {

        if (cloudLocal == null || cloudLocal.length() == 0 || local == null) {
            logger.warn("[downloadFile] The file to download is not set. Do nothing.");
            throw new Exception("[downloadFile] The file to download is not set. Do nothing.");
        }

        FileOutputStream outputStream = null;

        try {
            outputStream = new FileOutputStream(local);
            sDbxClient.files().download(cloudLocal).download(outputStream);
            FileMetadata metadata = (FileMetadata) sDbxClient.files().getMetadata(cloudLocal);
            return getModified(metadata);
        } finally {
            if (outputStream != null) {
                outputStream.close();
            }
        }
    }

    /**
     * Clears the running and syncing flags and publishes the error globally; on an invalid access
     * token it replaces the shared client with one built from the stored credential, even if a
     * client exists.
     */
    @Override
    protected void handleError(CloudSyncerError error) {
        super.isRunning = false;
        super.isSyncing = false;
        Global.lastCloudSyncerError = error;
        if (error.getType() == CloudSyncerError.Type.InvalidAccessToken) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String storedCredential = prefs.getString("credential", null);
            try {
                logger.info("[handleError] Update credential");
                DbxCredential credential = DbxCredential.Reader.readFully(storedCredential);
                sDbxClient = new DbxClientV2(getRequestConfig(), credential);
            } catch (Exception e) {
                logger.error(e, "[handleError] Something went wrong parsing credential");
            }
        }
    }

    @Override
    public boolean isLinked() {
        return hasToken();
    }

    /**
     * Lists one folder, following the cursor until no pages remain, and returns its entries as
     * CloudItems.
     */
    @Override
    protected List<CloudItem> search(String cloudLocal) throws DbxException {
        List<CloudItem> cloudItems = new ArrayList<>();

        // The Dropbox API names its root with the empty path, not "/".
        if (cloudLocal.equals("/")) {
            cloudLocal = "";
        }

        try {
            ListFolderResult result = sDbxClient.files().listFolder(cloudLocal);

            while (true) {
                handleListFolder(result, cloudLocal, cloudItems);
                if (!result.getHasMore()) {
                    break;
                }
                result = sDbxClient.files().listFolderContinue(result.getCursor());
            }
        } catch (ListFolderErrorException lfe) {
            // A folder that can't be listed yields whatever was gathered before the error, usually
            // an empty list; other Dropbox errors still propagate.
            logger.warn("Can't read folder " + cloudLocal + ". Assume is was deleted. Do nothing.");
        }

        return cloudItems;
    }

    /**
     * Sets the root folder fields only when the prefDropboxLocation preference is non-empty;
     * otherwise the earlier values stay.
     */
    @Override
    public void setRootFolderLocation() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String folder = prefs.getString("prefDropboxLocation", "");

        if (folder != null && !folder.equals("")) {
            super.cloudRootFolder = StringUtility.trimSlash(folder);
            super.cloudRootFolderWithSlash = Constant.CHARACTER_SEPARATOR + super.cloudRootFolder;
        }
    }

    /**
     * The message argument is unused; authenticate later collects the flow's result through
     * Auth.getDbxCredential.
     */
    @Override
    public void startAuthentication(String message) {
        String[] scopes = {"account_info.read", "files.metadata.write", "files.metadata.read", "files.content.write", "files.content.read", "sharing.write", "sharing.read", "file_requests.write", "file_requests.read", "contacts.write"};
        Auth.startOAuth2PKCE(context, "YOUR_DROPBOX_APP_KEY", getRequestConfig(), Arrays.asList(scopes));
    }

    /**
     * Afterwards isLinked returns false, and file operations have no client until authenticate
     * runs with a new credential.
     */
    @Override
    public void unlink() {
        sDbxClient = null;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove("credential");
        edit.apply();
    }

    /**
     * size and revision are ignored; the upload overwrites any file at cloudLocal and returns the
     * later of its two modification times.
     */
    @Override
    protected Date uploadFile(String cloudLocal, InputStream local, @SuppressWarnings("unused") long size, @SuppressWarnings("unused") String revision) throws Exception {

        if (cloudLocal == null || cloudLocal.length() == 0 || local == null) {
            logger.warn("[uploadFile] The file to upload is not set. Do nothing.");
            throw new Exception("[uploadFile] The file to upload is not set. Do nothing.");
        }

        FileMetadata metadata = sDbxClient.files().uploadBuilder(cloudLocal).withMode(WriteMode.OVERWRITE).uploadAndFinish(local);
        return getModified(metadata);
    }
}
