/*
 * Synchronizes project files with Box cloud storage as a CloudSyncer, turning the path-based
 * operations the base class calls (create folder, upload, download, delete, list) into Box API
 * requests keyed by item IDs. Each synchronize() run starts a fresh path-to-ID map holding only
 * the root "/" with ID "0". search() adds every listed child to the map, and the other operations
 * look paths up there and add or remove entries when they create or delete items. A path must
 * therefore be listed or created during the current run before it can be used. One instance is
 * created lazily; setup() builds the session, and the folder and file APIs exist only once the
 * session has a user, either at setup or after onAuthCreated.
 */
package dorberix.verblibrary.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.box.androidsdk.content.BoxApiFile;
import com.box.androidsdk.content.BoxApiFolder;
import com.box.androidsdk.content.BoxConfig;
import com.box.androidsdk.content.auth.BoxAuthentication;
import com.box.androidsdk.content.models.BoxFile;
import com.box.androidsdk.content.models.BoxFolder;
import com.box.androidsdk.content.models.BoxItem;
import com.box.androidsdk.content.models.BoxIteratorItems;
import com.box.androidsdk.content.models.BoxSession;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;
import dorberix.verblibrary.exception.PathNotFoundException;
import dorberix.verblibrary.service.domain.CloudItem;
import dorberix.verblibrary.utility.Constant;
import dorberix.verblibrary.utility.Global;
import dorberix.verblibrary.utility.logger.ILogger;
import dorberix.verblibrary.utility.logger.LogManager;

public class BoxSyncer extends CloudSyncer implements BoxAuthentication.AuthListener {

    private static final ILogger logger = LogManager.getLogger();

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile BoxSyncer synchronizer = null;

    private String clientSecret;
    private String clientId;

    // Map file names to Box IDs as Box does not allow to search files with their paths
    private Map<String, String> nameToIdMapping = null;

    private BoxSession boxSession = null;
    private BoxApiFolder boxFolderApi = null;
    private BoxApiFile boxFileApi = null;

    private BoxSyncer(Context context, String clientId, String clientSecret) {
        super(context);
        this.clientId = clientId;
        this.clientSecret = clientSecret;

        setup();
    }

    /**
     * Once the instance exists, later arguments are ignored, so the first context and credentials
     * stay in use.
     */
    public static BoxSyncer getInstance(Context context, String clientId, String clientSecret) {
        if (synchronizer == null) {
            synchronized (BoxSyncer.class) {
                if (synchronizer == null) {
                    synchronizer = new BoxSyncer(context, clientId, clientSecret);
                }
            }
        }

        return synchronizer;
    }

    private synchronized void setup() {
        // BoxConfig fields are static, so these values apply to every Box session in the process.
        BoxConfig.CLIENT_ID = clientId;
        BoxConfig.CLIENT_SECRET = clientSecret;
        BoxConfig.REDIRECT_URL = "https://account.box.com/api/oauth2/authorize?client_id=" + clientId + "&response_type=code";

        boxSession = new BoxSession(context);

        // Without a signed-in user, the API objects stay null until onAuthCreated builds them.
        if (isLinked()) {
            boxFolderApi = new BoxApiFolder(boxSession);
            boxFileApi = new BoxApiFile(boxSession);
        }
    }

    /**
     * Always reports false; Box sign-in goes through startAuthentication and the onAuthCreated
     * callback.
     */
    @Override
    public boolean authenticate() {
        return false;
    }

    /**
     * SneakyThrows lets the checked exceptions below escape without a throws clause. Null or empty
     * names, names not starting with the separator, and paths already mapped are rejected.
     */
    @Override
    @SneakyThrows
    protected Date createFolder(String folderName) {
        /* example:
         * - Root Folder: / (id: 0)
         * - Parent Folder: /Projects/Thesis
         * - Folder to create: /Projects/Thesis/Test
         */

        if (folderName == null || folderName.length() == 0) {
            logger.warn("[createFolder] The folder to create is not set. Do nothing");
            throw new Exception("[createFolder] The folder to create is not set. Do nothing");
        } else if (!folderName.startsWith(Constant.CHARACTER_SEPARATOR)) {
            logger.warn("[createFolder] The folder " + folderName + " does not start with a " + Constant.CHARACTER_SEPARATOR + ". Do nothing");
            throw new Exception("[createFolder] The folder " + folderName + " does not start with a " + Constant.CHARACTER_SEPARATOR + ". Do nothing");
        } else if (nameToIdMapping.containsKey(folderName)) {
            logger.warn("[createFolder] A folder " + folderName + " already exists. Do nothing");
            throw new Exception("[createFolder] A folder " + folderName + " already exists. Do nothing");
        }

        String newFolderName = null;
        String parentFolderName = null;
        // The loop ends at the last separator. For "/Projects/Thesis/Test", newFolderName is
        // "Test" and parentFolderName is "/Projects/Thesis/".
        int index = folderName.indexOf(Constant.CHARACTER_SEPARATOR);
        while (index != -1) {
            newFolderName = folderName.substring(index + 1);
            parentFolderName = folderName.substring(0, index + 1);
            index = folderName.indexOf(Constant.CHARACTER_SEPARATOR, index + 1);
        }
        // Remove the trailing slash of the parent folder but not the ones on the root level
        if (parentFolderName.length() > 1 && parentFolderName.endsWith(Constant.CHARACTER_SEPARATOR)) {
            // "/Projects/Thesis/" becomes "/Projects/Thesis", the key form search stores; the root
            // "/" is left as is.
            parentFolderName = parentFolderName.substring(0, parentFolderName.lastIndexOf(Constant.CHARACTER_SEPARATOR));
        }

        // Only one level is created per call, so the parent must already have been listed or
        // created in this run.
        if (!nameToIdMapping.containsKey(parentFolderName)) {
            logger.warn("[createFolder] The mapping for the folder " + parentFolderName + " does not exist in mapping table");
            throw new Exception("[createFolder] The mapping for the folder " + parentFolderName + " does not exist in mapping table");
        }

        // The new folder is created under the parent's Box ID. Its ID is then mapped under its
        // full path, and a second request fetches its info to return the modification time.
        BoxFolder newFolder = boxFolderApi.getCreateRequest(nameToIdMapping.get(parentFolderName), newFolderName).send();

        if (parentFolderName.length() > 1) {
            // The parent folder is not the root folder so add a slash
            nameToIdMapping.put(parentFolderName + Constant.CHARACTER_SEPARATOR + newFolderName, newFolder.getId());

            return boxFolderApi.getInfoRequest(nameToIdMapping.get(parentFolderName + Constant.CHARACTER_SEPARATOR + newFolderName)).send().getModifiedAt();
        } else {
            // The parent folder is the root folder which already ends with a slash
            nameToIdMapping.put(Constant.CHARACTER_SEPARATOR + newFolderName, newFolder.getId());

            return boxFolderApi.getInfoRequest(nameToIdMapping.get(Constant.CHARACTER_SEPARATOR + newFolderName)).send().getModifiedAt();
        }
    }

    @Override
    @SneakyThrows
    protected void deleteFile(String fileName) {
        // Unlike createFolder and downloadFile, a missing or unmapped name is only logged, so
        // deleting an unknown path does nothing.
        if (fileName == null || fileName.length() == 0) {
            logger.warn("[deleteFile] The file to delete is not set. Do nothing");
            return;
        } else if (!nameToIdMapping.containsKey(fileName)) {
            logger.warn("[deleteFile] The base path " + fileName + " has no mapping. Get it by searching its parent path. Do nothing");
            return;
        }

        boxFileApi.getDeleteRequest(nameToIdMapping.get(fileName)).send();
        nameToIdMapping.remove(fileName);
    }

    @Override
    @SneakyThrows
    protected void deleteFolder(String folderName) {
        if (folderName == null || folderName.length() == 0) {
            logger.warn("[deleteFolder] The folder to delete is not set. Do nothing");
            return;
        } else if (!nameToIdMapping.containsKey(folderName)) {
            logger.warn("[deleteFolder] The base path " + folderName + " has no mapping. Get it by searching its parent path. Do nothing");
            return;
        }

        // The recursive delete removes the folder's contents on Box as well; only this path's own
        // entry is removed from the map.
        boxFolderApi.getDeleteRequest(nameToIdMapping.get(folderName)).setRecursive(true).send();
        nameToIdMapping.remove(folderName);
    }

    @Override
    @SneakyThrows
    protected Date downloadFile(String fileName, File file) throws IOException, PathNotFoundException {
        if (fileName == null || fileName.length() == 0 || file == null) {
            logger.warn("[downloadFile] The file to download is not set. Do nothing.");
            throw new Exception("[downloadFile] The file to download is not set. Do nothing.");
        } else if (!nameToIdMapping.containsKey(fileName)) {
            logger.warn("[downloadFile] The file " + fileName + " has no mapping. Do nothing.");
            throw new PathNotFoundException("[downloadFile] The file " + fileName + " has no mapping. Do nothing.");
        }

        // try-with-resources closes the output stream even if the download request throws; the
        // stream truncates any existing local file first.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            boxFileApi.getDownloadRequest(fos, nameToIdMapping.get(fileName)).send();
        }

        // The modification time takes a separate info request after the download.
        return boxFileApi.getInfoRequest(nameToIdMapping.get(fileName)).send().getModifiedAt();
    }

    /**
     * Handle errors that happen during cloud synchronization
     *
     * @param error the error that occurred
     */
    @Override
    protected void handleError(CloudSyncerError error) {
        // Save the error
        Global.lastCloudSyncerError = error;

        // Relink
        setup();
    }

    @Override
    public boolean isLinked() {
        // Linked means the session reports a user ID.
        return boxSession.getUserId() != null;
    }

    @Override
    public void onAuthCreated(BoxAuthentication.BoxAuthenticationInfo boxAuthenticationInfo) {
        logger.info("Box auth created");

        // Builds the API objects that setup skipped when no user was signed in, then records the
        // link in the shared preferences.
        this.boxFolderApi = new BoxApiFolder(boxSession);
        this.boxFileApi = new BoxApiFile(boxSession);

        this.preferences.linkToBox();
    }

    @Override
    public void onAuthFailure(BoxAuthentication.BoxAuthenticationInfo boxAuthenticationInfo, Exception e) {
        logger.info("Box auth failure");
    }

    @Override
    public void onLoggedOut(BoxAuthentication.BoxAuthenticationInfo boxAuthenticationInfo, Exception e) {
        logger.info("Box logged out");
    }

    @Override
    public void onRefreshed(BoxAuthentication.BoxAuthenticationInfo boxAuthenticationInfo) {
        logger.info("Box refreshed");
    }

    /**
     * Lists only the direct children of a mapped folder and maps each child's full path to its ID.
     * This is how deeper paths become usable by the other operations.
     */
    @Override
    @SneakyThrows
    protected List<CloudItem> search(String baseFolderName) throws PathNotFoundException {
        List<CloudItem> cloudItems = new ArrayList<>();

        if (!nameToIdMapping.containsKey(baseFolderName)) {
            throw new PathNotFoundException("[search] The base path " + baseFolderName + " has no mapping. Do nothing.");
        }

        BoxIteratorItems items = boxFolderApi.getItemsRequest(nameToIdMapping.get(baseFolderName)).send();
        for (BoxItem item : items) {
            boolean isFolder = item instanceof BoxFolder;
            CloudItem cloudItem = new CloudItem();
            Date modifiedDate;
            String id = item.getId();
            String name;

            if (isFolder) {
                item = (BoxFolder) item;
                // Every child costs one extra info request to read its modification time.
                BoxFolder info = boxFolderApi.getInfoRequest(item.getId()).send();

                modifiedDate = info.getModifiedAt();
                name = ((BoxFolder) item).getName();

            } else {
                if (item instanceof BoxFile) {
                    item = (BoxFile) item;
                }

                BoxFile info = boxFileApi.getInfoRequest(item.getId()).send();
                modifiedDate = info.getModifiedAt();

                name = item.getName();
            }

            // Add the old remote path as expected by the interface
            if (baseFolderName.equals(Constant.CHARACTER_SEPARATOR)) {
                // The root already ends with the separator, so children of "/" become "/name" and
                // others become "/base/name".
                cloudItem.setAbsolutePath(baseFolderName + name);
                nameToIdMapping.put(baseFolderName + name, id);
            } else {
                cloudItem.setAbsolutePath(baseFolderName + Constant.CHARACTER_SEPARATOR + name);
                nameToIdMapping.put(baseFolderName + Constant.CHARACTER_SEPARATOR + name, id);
            }

            // The name carries a leading separator, such as "/Test", while the absolute path holds
            // the full path.
            cloudItem.setName(Constant.CHARACTER_SEPARATOR + name);
            cloudItem.setDirectory(isFolder);
            cloudItem.setModifiedAt(modifiedDate);
            cloudItems.add(cloudItem);
        }

        return cloudItems;
    }

    @Override
    public void setRootFolderLocation() {
        // Get remote location
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // An empty or missing preference keeps the root folder values that were set before.
        String boxRemoteFolder = prefs.getString("prefBoxLocation", "");

        if (boxRemoteFolder == null || boxRemoteFolder.equals("")) {
            // Keep old folder location
        } else {
            this.cloudRootFolder = boxRemoteFolder;
            // The slash form prefixes the separator, so "Verb" becomes "/Verb".
            this.cloudRootFolderWithSlash = Constant.CHARACTER_SEPARATOR + boxRemoteFolder;
        }
    }

    @Override
    public Intent startAuthentication() {
        // Registers this object for auth callbacks before sign-in starts; the result arrives
        // through onAuthCreated, and null is returned instead of an Intent.
        boxSession.setSessionAuthListener(this);
        boxSession.authenticate(context);

        return null;
    }

    @Override
    public void synchronize() {
        // Start with an empty mapping table
        nameToIdMapping = new HashMap<>();

        // Add root folder
        nameToIdMapping.put(Constant.CHARACTER_SEPARATOR, "0");

        // The map is reset before the base run, so IDs learned in earlier runs are discarded.
        super.synchronize();
    }

    @Override
    public void unlink() {
        // Logs out of the Box session and clears the stored link in preferences.
        boxSession.logout();
        this.preferences.unlinkFromBox();
    }

    @Override
    @SneakyThrows
    protected Date uploadFile(String localFile, InputStream input, long length, String remoteFile) throws PathNotFoundException {
        if (localFile == null || localFile.length() == 0 || input == null) {
            logger.warn("[uploadFile] The file to upload is not set. Do nothing.");
            throw new Exception("[uploadFile] The file to upload is not set. Do nothing.");
        }

        File file = new File(localFile);

        // The parent of "/Projects/Thesis/a.tex" is "/Projects/Thesis", which matches the map's
        // key form; a top-level file has "/" as its parent.
        if (!nameToIdMapping.containsKey(file.getParent())) {
            logger.warn("[uploadFile] The base path of the parent " + file.getParent() + " has no mapping. Do nothing.");
            throw new PathNotFoundException("[uploadFile] The base path of the parent " + file.getParent() + " has no mapping. Do nothing.");
        }

        // A mapped path gets a new version of the existing Box file. Otherwise the file is created
        // in the parent folder and its new ID is mapped, so a second upload in the same run adds a
        // version instead of a duplicate.
        if (nameToIdMapping.containsKey(localFile)) {
            // The file already exists on Box
            boxFileApi.getUploadNewVersionRequest(input, nameToIdMapping.get(localFile)).send();
        } else {
            BoxFile newFile = boxFileApi.getUploadRequest(input, file.getName(), nameToIdMapping.get(file.getParent())).send();
            // Add the new file to the Box mapping table
            nameToIdMapping.put(localFile, newFile.getId());
        }

        // Return the last modified date
        return boxFileApi.getInfoRequest(nameToIdMapping.get(localFile)).send().getModifiedAt();
    }
}
