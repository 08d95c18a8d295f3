/*
 * Carries out the Box side of cloud sync for CloudSyncer: listing folders, creating and deleting
 * items, and moving file contents through the Box SDK. Box works with item ids, so nameToIdMapping
 * maps absolute paths to ids. synchronize resets it to hold just the root; search, createFolder
 * and uploadFile add to it as ids are learned. Every path-based method looks up that table first,
 * so a folder must be listed or created before anything inside it can be touched. Tokens come from
 * BoxUtility, and a refresh writes the new pair back there.
 */
package dorberix.anoclite.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.preference.PreferenceManager;

import com.box.sdk.BoxAPIConnection;
import com.box.sdk.BoxAPIResponseException;
import com.box.sdk.BoxFile;
import com.box.sdk.BoxFolder;
import com.box.sdk.BoxItem;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dorberix.anoclite.R;
import dorberix.anoclite.exception.PathNotFoundException;
import dorberix.anoclite.service.domain.CloudItem;
import dorberix.anoclite.utility.Constant;
import dorberix.anoclite.utility.Global;
import dorberix.anoclite.utility.StringUtility;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

public class BoxSyncer extends CloudSyncer {

    /**
     * Single shared instance; volatile so the double-checked locking in getInstance never hands
     * out a half-built object.
     */
    private static volatile BoxSyncer synchronizer = null;
    private static final ILogger logger = LogManager.getLogger();

    /**
     * Connection built lazily by getApi from stored tokens and reassigned after each refresh.
     */
    private BoxAPIConnection api;
    /**
     * Absolute cloud path to Box id; null until synchronize runs, so the path-based methods depend
     * on synchronize having been called first.
     */
    private Map<String, String> nameToIdMapping = null;

    private BoxSyncer(Context context) {
        super(context);
    }

    /**
     * Builds the connection on first use from the stored tokens, then refreshes it whenever the
     * SDK reports it needs it; refreshTokens persists the new pair.
     */
    private BoxAPIConnection getApi() {
        if (api == null) {
            BoxTokens boxTokens = BoxUtility.getTokens(context);
            // Both tokens are required; without them no connection is built here.
            if (boxTokens == null || boxTokens.getAccessToken() == null || boxTokens.getRefreshToken() == null) {
                logger.warn("[getApi] Tokens not set.");
            } else {
                api = newConnection(
                        "YOUR_BOX_CLIENT_ID",
                        "YOUR_BOX_CLIENT_SECRET",
                        boxTokens.getAccessToken(),
                        boxTokens.getRefreshToken());
            }
        }
        if (api.needsRefresh()) {
            api = refreshTokens();
        }
        return api;
    }

    /**
     * A connection to Box, or, when the property anoclite.box.url names one (e.g.
     * http://127.0.0.1:PORT/, unset by default), to that server, plain http allowed.
     */
    public static BoxAPIConnection newConnection(String clientId, String clientSecret, String access, String refresh) {
        // Read on every call, so setting or clearing the property affects only connections created
        // afterwards.
        final String boxUrl = System.getProperty("anoclite.box.url");
        BoxAPIConnection connection = boxUrl == null ? new BoxAPIConnection(clientId, clientSecret, access, refresh)
                : new BoxAPIConnection(clientId, clientSecret, access, refresh) {
                    // Only this overriding connection adds cleartext next to modern TLS, so plain
                    // http is accepted just when the property is set.
                    @Override protected OkHttpClient.Builder modifyHttpClientBuilder(OkHttpClient.Builder b) {
                        return b.connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.CLEARTEXT));
                    }
                };
        // API calls and uploads both go to the one configured base URL.
        if (boxUrl != null) {
            connection.setBaseURL(boxUrl);
            connection.setBaseUploadURL(boxUrl);
        }
        return connection;
    }

    /**
     * The context passed on the first call is the one kept; later calls return the same instance
     * and ignore their argument.
     */
    public static BoxSyncer getInstance(Context context) {
        if (synchronizer == null) {
            synchronized (BoxSyncer.class) {
                if (synchronizer == null) {
                    synchronizer = new BoxSyncer(context);
                }
            }
        }
        return synchronizer;
    }

    /**
     * Refreshes the connection in place and saves the new access and refresh tokens so later
     * starts use them. On failure it only logs, and the same connection object is still returned.
     */
    private BoxAPIConnection refreshTokens() {
        try {
            logger.warn("[refreshTokens]");
            api.refresh();
            BoxTokens refreshedBoxTokens = new BoxTokens(api.getAccessToken(), api.getRefreshToken());
            BoxUtility.setTokens(refreshedBoxTokens, context);
        } catch (Exception e) {
            logger.error(e, "[refreshTokens] Could not set tokens.");
        }
        return api;
    }

    public boolean authenticate() {
        return false;
    }

    /**
     * Creates the last segment of an absolute path inside its parent, which must already be
     * mapped, records the new id and returns Box's modification time. An empty path, one without a
     * leading separator, or one already mapped throws.
     */
    protected Date createFolder(String folder) throws Exception {
        if (folder == null || folder.isEmpty()) {
            logger.warn("[createFolder] The folder to create is not set. Do nothing");
            throw new Exception("[createFolder] The folder to create is not set. Do nothing");
        } else if (!folder.startsWith(Constant.CHARACTER_SEPARATOR)) {
            logger.warn("[createFolder] The folder " + folder + " does not start with a " + Constant.CHARACTER_SEPARATOR + ". Do nothing");
            throw new Exception("[createFolder] The folder " + folder + " does not start with a " + Constant.CHARACTER_SEPARATOR + ". Do nothing");
        } else if (nameToIdMapping.containsKey(folder)) {
            logger.warn("[createFolder] A folder " + folder + " already exists. Do nothing");
            throw new Exception("[createFolder] A folder " + folder + " already exists. Do nothing");
        }

        // Walks every separator so that afterwards the text after the last one is the new name and
        // everything up to it is the parent. With '/' as separator, /a/b gives (a/b, /) and then
        // (b, /a/).
        int lastIndex = folder.indexOf(Constant.CHARACTER_SEPARATOR);
        String parentFolder = null;
        String newFolderName = null;
        while (lastIndex != -1) {
            newFolderName = folder.substring(lastIndex + 1);
            parentFolder = folder.substring(0, lastIndex + 1);
            lastIndex = folder.indexOf(Constant.CHARACTER_SEPARATOR, lastIndex + 1);
        }

        // Drops the trailing separator except on the root, so /a/ becomes /a while / stays /,
        // matching the mapping keys.
        if (parentFolder != null && parentFolder.length() > 1 && parentFolder.endsWith(Constant.CHARACTER_SEPARATOR)) {
            parentFolder = parentFolder.substring(0, parentFolder.lastIndexOf(Constant.CHARACTER_SEPARATOR));
        }

        // The parent must have been listed by search or created earlier in this run; otherwise
        // nothing is sent to Box.
        if (!nameToIdMapping.containsKey(parentFolder)) {
            logger.warn("[createFolder] The mapping for the folder " + parentFolder + " does not exist in mapping table");
            throw new Exception("[createFolder] The mapping for the folder " + parentFolder + " does not exist in mapping table");
        }

        api = getApi();
        BoxFolder boxFolder = new BoxFolder(api, nameToIdMapping.get(parentFolder));
        BoxFolder.Info childFolderInfo = boxFolder.createFolder(newFolderName);

        // Builds the key as search does: a root child is separator plus name (/a), a deeper one is
        // parent, separator and name (/a/b).
        if (parentFolder != null && parentFolder.length() > 1) {
            nameToIdMapping.put(parentFolder + Constant.CHARACTER_SEPARATOR + newFolderName, childFolderInfo.getID());
        } else {
            nameToIdMapping.put(Constant.CHARACTER_SEPARATOR + newFolderName, childFolderInfo.getID());
        }

        return childFolderInfo.getModifiedAt();
    }

    /**
     * Deletes a mapped file by its id; an empty or unmapped path is only logged, not thrown as in
     * createFolder.
     */
    protected void deleteFile(String item) {
        if (item == null || item.isEmpty()) {
            logger.warn("[deleteFile] The file to delete is not set. Do nothing");
            return;
        } else if (!nameToIdMapping.containsKey(item)) {
            logger.warn("[deleteFile] The base path " + item + " has no mapping. Get it by searching its parent path. Do nothing");
            return;
        }

        api = getApi();
        BoxFile boxFile = new BoxFile(api, nameToIdMapping.get(item));
        boxFile.delete();
    }

    /**
     * Same rules as deleteFile; delete(true) removes the folder together with its contents.
     */
    protected void deleteFolder(String item) {
        if (item == null || item.isEmpty()) {
            logger.warn("[deleteFolder] The folder to delete is not set. Do nothing");
            return;
        } else if (!nameToIdMapping.containsKey(item)) {
            logger.warn("[deleteFolder] The base path " + item + " has no mapping. Get it by searching its parent path. Do nothing");
            return;
        }

        api = getApi();
        BoxFolder boxFolder = new BoxFolder(api, nameToIdMapping.get(item));
        boxFolder.delete(true);
    }

    /**
     * Writes a mapped file into localFile and returns its modification time from a second request
     * for modified_at only. A missing argument throws a plain Exception, an unmapped path throws
     * PathNotFoundException, so callers can tell the two apart.
     */
    protected Date downloadFile(String fileLocation, File localFile) throws Exception {
        if (fileLocation == null || fileLocation.isEmpty() || localFile == null) {
            logger.warn("[downloadFile] The file to download is not set. Do nothing.");
            throw new Exception("[downloadFile] The file to download is not set. Do nothing.");
        }

        if (!nameToIdMapping.containsKey(fileLocation)) {
            logger.warn("[downloadFile] The file " + fileLocation + " has no mapping. Do nothing.");
            throw new PathNotFoundException("[downloadFile] The file " + fileLocation + " has no mapping. Do nothing.");
        }

        // try-with-resources closes the local stream even when the download or info request
        // throws.
        try (FileOutputStream outputStream = new FileOutputStream(localFile)) {
            BoxFile boxFile = new BoxFile(api, nameToIdMapping.get(fileLocation));
            boxFile.download(outputStream);
            BoxFile.Info fileInfo = boxFile.getInfo("modified_at");
            return fileInfo.getModifiedAt();
        }
    }

    /**
     * Stops the run by clearing the base class's running and syncing flags and publishes the error
     * through a global field.
     */
    protected void handleError(CloudSyncerError cloudSyncerError) {
        super.isRunning = false;
        super.isSyncing = false;
        Global.lastCloudSyncerError = cloudSyncerError;
    }

    /**
     * Checks only that both stored tokens can be read; Box is not contacted.
     */
    public boolean isLinked() {
        BoxTokens boxTokens = BoxUtility.getTokens(context);
        return boxTokens != null && boxTokens.getAccessToken() != null && boxTokens.getRefreshToken() != null;
    }

    /**
     * Lists one mapped folder, turning each child into a CloudItem and adding its path-to-id entry
     * so later calls can reach it. An unmapped folder throws PathNotFoundException before any
     * request.
     */
    protected List<CloudItem> search(String folder) throws PathNotFoundException {
        List<CloudItem> cloudItemList = new ArrayList<>();
        if (!nameToIdMapping.containsKey(folder)) {
            throw new PathNotFoundException("[search] The base path " + folder + " has no mapping. Do nothing.");
        }

        api = getApi();
        BoxFolder boxFolder = new BoxFolder(api, nameToIdMapping.get(folder));

        // Only name and modified_at are requested per child.
        Iterable<BoxItem.Info> boxItemInfoCollection = boxFolder.getChildren("name", "modified_at");
        try {
            for (BoxItem.Info boxItemInfo : boxItemInfoCollection) {
                String id = boxItemInfo.getID();
                boolean isDirectory;
                Date modifiedAt;
                String name;
                // Folders are told apart by their info type; the fields read are the same in both
                // branches.
                if (boxItemInfo instanceof BoxFolder.Info) {
                    BoxFolder.Info boxFolderInfo = (BoxFolder.Info) boxItemInfo;
                    modifiedAt = boxFolderInfo.getModifiedAt();
                    name = boxFolderInfo.getName();
                    isDirectory = true;
                } else {
                    modifiedAt = boxItemInfo.getModifiedAt();
                    name = boxItemInfo.getName();
                    isDirectory = false;
                }
                CloudItem cloudItem = new CloudItem();
                // Set the absolute path and remember the id of the item
                if (folder.equals(Constant.CHARACTER_SEPARATOR)) {
                    cloudItem.setAbsolutePath(folder + name);
                    nameToIdMapping.put(folder + name, id);
                } else {
                    cloudItem.setAbsolutePath(folder + Constant.CHARACTER_SEPARATOR + name);
                    nameToIdMapping.put(folder + Constant.CHARACTER_SEPARATOR + name, id);
                }
                // The name always carries a leading separator, e.g. /x rather than the bare Box
                // name.
                cloudItem.setName(Constant.CHARACTER_SEPARATOR + name);
                cloudItem.setDirectory(isDirectory);
                cloudItem.setModifiedAt(modifiedAt);
                cloudItemList.add(cloudItem);
            }
        } catch (BoxAPIResponseException e) {
            // Only a missing folder (404) reads as empty; any other error (server error, rate
            // limit) ends the sync run instead of passing for deleted contents.
            if (e.getResponseCode() != 404) {
                throw e;
            }
            // In case the folder does not exist
            logger.warn("Can't read folder " + folder + ". Assume is was deleted. Do nothing.");
        }

        return cloudItemList;
    }

    /**
     * Takes the Box root folder from preferences; an empty or unset value leaves both root fields
     * as they were. The slashed form is the trimmed value with one separator in front.
     */
    @Override
    public void setRootFolderLocation() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String rootFolderLocation = prefs.getString("prefBoxLocation", "");
        if (rootFolderLocation != null && !rootFolderLocation.equals("")) {
            super.cloudRootFolder = StringUtility.trimSlash(rootFolderLocation);
            super.cloudRootFolderWithSlash = Constant.CHARACTER_SEPARATOR + super.cloudRootFolder;
        }
    }

    public void startAuthentication(String loginHint) {
        try {
            List<String> scopes = Collections.singletonList("root_readwrite");
            String sUrl = context.getString(R.string.box_scheme) + "://" + context.getString(R.string.box_host);
            URI uri = URI.create(sUrl);
            // The SDK sends this argument as the OAuth "state", which it requires to be non-null.
            URL customAuthorizeUrl = BoxAPIConnection.getAuthorizationURL("YOUR_BOX_CLIENT_ID", uri, loginHint == null ? "" : loginHint, scopes);

            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
            // context is the application context, from which an activity starts only in a new task.
            customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            customTabsIntent.launchUrl(context, Uri.parse(customAuthorizeUrl.toString()));
        } catch (Exception e) {
            // Only logged, without the exception itself, so the caller gets no failure signal.
            logger.error("[startAuthentication] Could not start auth for box.");
        }
    }

    /**
     * Each run starts from a fresh table holding only the root, mapped to Box's root folder id 0;
     * ids from an earlier run are never reused. The table must be in place before the base class
     * runs.
     */
    public void synchronize() {
        nameToIdMapping = new HashMap<>();
        nameToIdMapping.put(Constant.CHARACTER_SEPARATOR, "0");
        super.synchronize();
    }

    /**
     * Removes every stored token form and marks the account unlinked through the inherited
     * preferences object.
     */
    public void unlink() {
        BoxUtility.resetTokens(context);
        preferences.unlinkFromBox();
    }

    /**
     * Uploads to an absolute path whose parent is mapped. An existing mapping for the file uploads
     * a new version of it; otherwise a new file is created in the parent and its id recorded.
     * Returns Box's modification time.
     */
    protected Date uploadFile(String cloudDestinationFile, InputStream input, long length, String rev) throws Exception {
        Date date;

        if (cloudDestinationFile == null || cloudDestinationFile.isEmpty() || input == null) {
            logger.warn("[uploadFile] The file to upload is not set. Do nothing.");
            throw new Exception("[uploadFile] The file to upload is not set. Do nothing.");
        }

        File file = new File(cloudDestinationFile);
        if (!nameToIdMapping.containsKey(file.getParent())) {
            logger.warn("[uploadFile] The base path of the parent " + file.getParent() + " has no mapping. Do nothing.");
            throw new PathNotFoundException("[uploadFile] The base path of the parent " + file.getParent() + " has no mapping. Do nothing.");
        }

        api = getApi();
        if (nameToIdMapping.containsKey(cloudDestinationFile)) {
            BoxFile boxFile = new BoxFile(api, nameToIdMapping.get(cloudDestinationFile));
            BoxFile.Info fileInfo = boxFile.uploadNewVersion(input);
            date = fileInfo.getModifiedAt();
        } else {
            BoxFolder boxFolder = new BoxFolder(api, nameToIdMapping.get(file.getParent()));
            BoxFile.Info childFileInfo = boxFolder.uploadFile(input, file.getName());
            nameToIdMapping.put(cloudDestinationFile, childFileInfo.getID());
            date = childFileInfo.getModifiedAt();
        }

        return date;
    }
}
