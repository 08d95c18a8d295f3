package dorberix.anoclite.service;

import android.content.Context;

import com.dropbox.core.DbxException;
import com.dropbox.core.InvalidAccessTokenException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import dorberix.anoclite.activity.PreferenceFragment;
import dorberix.anoclite.database.DatabaseManager;
import dorberix.anoclite.database.DropboxSync;
import dorberix.anoclite.exception.PathNotFoundException;
import dorberix.anoclite.filesystem.Filesystem;
import dorberix.anoclite.filesystem.IFilesystem;
import dorberix.anoclite.service.domain.CloudItem;
import dorberix.anoclite.utility.Constant;
import dorberix.anoclite.utility.Global;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

public abstract class CloudSyncer implements ISyncer {
    private static final ILogger logger = LogManager.getLogger();

    protected Context context;
    protected String cloudRootFolder = "Anoc";
    protected String cloudRootFolderWithSlash = Constant.CHARACTER_SEPARATOR + cloudRootFolder;
    protected PreferenceFragment preferences = null;
    private DatabaseManager database = null;
    private IFilesystem filesystem = null;
    private List<DropboxSync> syncLocalDeletedLocally = null;
    private List<DropboxSync> syncLocalNotSynced = null;
    private List<DropboxSync> syncCloudDeletedRemote = null;
    private List<DropboxSync> syncCloudNotSynced = null;
    protected boolean isRunning = false;
    protected boolean isSyncing = false;
    private int progressTotal = 0;
    private int progressDone = 0;

    public Context getContext() {
        return context;
    }

    protected CloudSyncer(Context context) {
        this.context = context;
        database = new DatabaseManager(context);
        filesystem = Filesystem.getInstance();
    }

    /**
     * This does a 'safe', case-insensitive equals. If a string
     * is null, then it will equal another null string. If only
     * one of them is null, it returns false.
     * @param string1
     * @param string2
     * @return true if both are null or equal ignoring case
     */
    private boolean areEqual(String string1, String string2) {
        if(string1 == null && string2 == null) {
            return true;
        } else if(string1 == null && string2 != null) {
            return false;
        } else if(string1 != null && string2 == null) {
            return false;
        } else {
            // toLowerCase uses the default locale. In locales such as Turkish, some letters may
            // compare differently than expected.
            return string1.toLowerCase().equals(string2.toLowerCase());
        }
    }

    /**
     * Verifies the dropbox sync table in database. If
     * there are duplicates of the same path, then
     * they should be removed.
     */
    private void assureDatabaseIntegrity() {
        // Keeping only the first row per path ensures that later getByPath lookups return at most
        // one entry in the common case. The rows at index 1 and beyond are deleted.
        List<String> paths = database.getPathDuplicates();

        for(int i = 0; i < paths.size(); i++) {
            List<DropboxSync> items = database.getByPath(paths.get(i));

            for(int j = 1; j < items.size(); j++){
                DropboxSync item = items.get(j);
                logger.warn("Duplicate: " + item.getPath());
                database.removeById(item.getId());
            }
        }
    }


    protected abstract void deleteFile(String path) throws DbxException;

    protected abstract void deleteFolder(String path) throws DbxException;

    protected abstract Date createFolder(String path) throws Exception;

    protected abstract Date uploadFile(String path, InputStream input, long length, String revision) throws Exception;

    protected abstract Date downloadFile(String path, File localFile) throws Exception;

    protected abstract List<CloudItem> search(String path) throws DbxException, PathNotFoundException;

    /**
     * Tells whether a synchronization has been started and
     * not yet finished.
     */
    @Override
    public boolean isRunning() {
        return isRunning;
    }

    /**
     * Tells whether it is currently syncing with the server
     * or not.
     */
    @Override
    public boolean isSyncing() {
        return isSyncing;
    }

    @Override
    public SyncerProgress getProgress() {
        SyncerProgress progress = new SyncerProgress();
        progress.total = progressTotal;
        progress.done = progressDone;
        return progress;
    }

    @Override
    public void setPreferenceContext(PreferenceFragment context) {
        preferences = context;
    }

    private boolean getFileStructureCloud(String path, List<DropboxSync> elements) throws DbxException, PathNotFoundException {
        List<CloudItem> items = search(path);

        for(CloudItem item : items) {
            // The ignore list holds bare names, so a leading separator is stripped before the
            // lookup.
            String filename = item.getName().startsWith(Constant.CHARACTER_SEPARATOR) ? item.getName().substring(1) : item.getName();

            // Check if the element is not set to be ignored.
            if(Arrays.asList(Filesystem.IGNORE_FOLDERS).contains(filename)) {
                continue;
            }

            DropboxSync sync = new DropboxSync();
            sync.setId(-1L);
            // Stored paths are relative to the cloud root folder, for example "/Anoc/a/b.tex"
            // becomes "/a/b.tex". This matches the relative paths built by getFileStructureLocal.
            sync.setPath(item.getAbsolutePath().startsWith(cloudRootFolderWithSlash) ? item.getAbsolutePath().substring(cloudRootFolderWithSlash.length()) : item.getAbsolutePath());
            sync.setModified(item.getModifiedAt());
            sync.setDirectory(item.isDirectory());
            elements.add(sync);

            if(sync.isDirectory()) {
                // The recursion takes the full cloud path, while the stored path is relative. Any
                // failed subfolder listing aborts the whole walk with false.
                if(!getFileStructureCloud(item.getAbsolutePath(), elements)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Returns false if the root folder is missing or unreadable, or if any subfolder fails to
     * list. In that case elements may hold only part of the tree.
     */
    private boolean getFileStructureLocal(String path, String relativePath, List<DropboxSync> elements) {
        File file = new File(path);

        if(!file.exists() || !file.isDirectory()) {
            return false;
        }

        File[] files = file.listFiles();

        // listFiles returns null on an I/O error or missing permission. That is reported as a
        // failure rather than as an empty folder, so no entries get marked as deleted locally.
        if (files == null) {
            return false;
        }

        for (File element : files) {
            if(!element.exists()) {
                continue;
            }

            DropboxSync sync = new DropboxSync();
            sync.setId(-1L);
            sync.setSynced(false);
            sync.setDeletedLocally(false);
            // Paths start at "" and gain "/name" per level, so every stored path begins with "/".
            // Ignored directories are neither stored nor walked.
            sync.setPath(relativePath + "/" + element.getName());

            String tempPath = path + "/" + element.getName();
            String tempRelative = relativePath + "/" + element.getName();

            if(element.isDirectory()) {
                if(!Arrays.asList(Filesystem.IGNORE_FOLDERS).contains(element.getName())) {
                    sync.setDirectory(true);
                    elements.add(sync);

                    if (!getFileStructureLocal(tempPath, tempRelative, elements)) {
                        return false;
                    }
                }
            } else {
                sync.setDirectory(false);
                elements.add(sync);
            }
        }

        return true;
    }

    @Override
    public void synchronize() {
        // Reset the last error
        Global.lastCloudSyncerError = null;

        // We are never logged in so do nothing.
        if (!isLinked()) {
            logger.debug("Cloud service is not linked. Do nothing.");
            return;
        }

        logger.info("Synchronize with cloud");
        isRunning = true;

        // The four work lists are rebuilt on every run so results of an earlier run never leak in.
        // Vector is synchronized, so getProgress readers on other threads see a consistent size.
        syncLocalDeletedLocally = new Vector<DropboxSync>();
        syncLocalNotSynced = new Vector<DropboxSync>();
        syncCloudDeletedRemote = new Vector<DropboxSync>();
        syncCloudNotSynced = new Vector<DropboxSync>();

        // Assure that there are no duplicates.
        assureDatabaseIntegrity();

        // Local changes must be recorded in the database before the cloud is compared. Otherwise
        // new local files would look like cloud deletions or downloads.
        if(!updateDatabaseFromFilesystem()) {
            handleError(new CloudSyncerError(CloudSyncerError.Type.Database, "Could not update database"));
            return;
        }

        try {
            // Ensure that the root path exists. This will start
            // to create folders from the root until 'cloudRootFolder'.
            StringBuilder pathBuilder = new StringBuilder();
            pathBuilder.append(Constant.CHARACTER_SEPARATOR);
            // Splitting "/Anoc" on the separator gives ["", "Anoc"], so the loop below runs once.
            // It searches "/" and creates "/Anoc" if no item of that name is there. Deeper root
            // folders add one search, and possibly one createFolder, per level.
            String[] paths = cloudRootFolderWithSlash.split(Constant.CHARACTER_SEPARATOR);

            // Each step looks for the next element, so stop
            // before the last one.
            for(int k = 0; k < paths.length -1; k++) {
                // Deal with the root, '/', separately.
                String temp;
                // The builder starts as "/", so the first segment is appended without an extra
                // separator. Later segments get one, which avoids a path like "//x".
                if(pathBuilder.toString().endsWith(Constant.CHARACTER_SEPARATOR)) {
                    temp = paths[k];
                } else {
                    pathBuilder.append(Constant.CHARACTER_SEPARATOR);
                    temp = paths[k];
                }

                pathBuilder.append(temp);

                List<CloudItem> items = search(pathBuilder.toString());
                boolean exist = false;

                for(CloudItem item : items) {
                    // The cloud lists entry names with a leading separator, so the next path
                    // segment is prefixed before comparing. The comparison ignores case, so a
                    // folder "anoc" counts as an existing "Anoc" and is not created again.
                    if(areEqual(item.getName(), Constant.CHARACTER_SEPARATOR + paths[k + 1])) {
                        exist = true;
                        break;
                    }
                }

                if(!exist) {
                    String path;

                    if(pathBuilder.toString().endsWith(Constant.CHARACTER_SEPARATOR)) {
                        path = pathBuilder.toString() + paths[k + 1];
                    } else {
                        path = pathBuilder.toString() + Constant.CHARACTER_SEPARATOR + paths[k + 1];
                    }

                    createFolder(path);
                }
            }


            List<DropboxSync> cloudFiles = new Vector<DropboxSync>();

            if(!getFileStructureCloud(cloudRootFolderWithSlash, cloudFiles)) {
                handleError(new CloudSyncerError(CloudSyncerError.Type.CloudStructure, "Could not get cloud structure"));
                return;
            }

            for(DropboxSync sync : cloudFiles) {
                List<DropboxSync> previousFileList = database.getByPath(sync.getPath());

                if(previousFileList.size() == 0){
                    // File was not found in database, so this
                    // file has been added to cloud. Therefore set
                    // flag that it has not been synced.
                    syncCloudNotSynced.add(sync);
                } else if(previousFileList.size() == 1){
                    // Exactly one element was found, so test if it has
                    // been modified or not
                    DropboxSync syncTest = previousFileList.get(0);

                    // Only entries recorded as synced and carrying both timestamps are compared.
                    // Unsynced entries are already queued for upload from the local side, so
                    // skipping them here keeps a single file from being both uploaded and
                    // downloaded.
                    if(!syncTest.isSynced()
                        || syncTest.getModified() == null
                        || sync.getModified() == null) {
                        continue;
                    }

                    // Download only if the cloud element is more recent.
                    if(syncTest.getModified().compareTo(sync.getModified()) < 0) {
                        syncCloudNotSynced.add(sync);
                    }
                } else {
                    // Something is wrong!!! There is more than
                    // one element on same path. Therefore all
                    // except the first must be removed.
                    logger.error("Warning: There exists more than one path: " + sync.getPath());

                    for(int k = 1; k < previousFileList.size(); k++) {
                        DropboxSync toBeRemoved = previousFileList.get(k);
                        logger.warn("Remove path: " + toBeRemoved.getPath());
                        database.removeById(toBeRemoved.getId());
                    }

                    // Check first element if it has been modified.
                    DropboxSync syncTest = previousFileList.get(0);

                    if(!syncTest.isSynced()
                        || syncTest.getModified() == null
                        || sync.getModified() == null) {
                        continue;
                    }

                    // Download only if the cloud element is more recent.
                    if(syncTest.getModified().compareTo(sync.getModified()) < 0) {
                        syncCloudNotSynced.add(sync);
                    }
                }
            }

            // Check whether a file / directory has been deleted in
            // cloud or not.
            List<DropboxSync> previousFileList = database.getAll();

            for(int i = 0; i < previousFileList.size(); i++) {
                DropboxSync previousFile = previousFileList.get(i);
                boolean found = false;

                for(int j = 0; j < cloudFiles.size(); j++) {
                    DropboxSync cloudfile = cloudFiles.get(j);

                    // No break, so the whole cloud list is always scanned. This is a quadratic
                    // pass over database entries and cloud files.
                    if(areEqual(cloudfile.getPath(), previousFile.getPath())) {
                        found = true;
                    }
                }

                // A database entry missing from the cloud listing is treated as a remote deletion
                // only if it was synced before. An unsynced entry may simply not be uploaded yet.
                if(!found && previousFile.isSynced()) {
                    syncCloudDeletedRemote.add(previousFile);
                }
            }

            // This point is reached only after all four lists are complete. Any exception thrown
            // there is reported through handleError, and isRunning stays true in that case.
            processNextSync();
        } catch (InvalidAccessTokenException e) {
            logger.error(e, "Access token expired");
            handleError(new CloudSyncerError(CloudSyncerError.Type.InvalidAccessToken, e.getMessage()));
            return;
        } catch (Exception e) {
            logger.error(e, "Something went wrong while synchronizing");
            handleError(new CloudSyncerError(CloudSyncerError.Type.General, e.getMessage()));
            return;
        }

        logger.info("Successfully synchronized with cloud");
        isRunning = false;
        isSyncing = false;
    }

    private void processNextSync() throws Exception {
        isSyncing = true;

        // We are never logged in so do nothing.
        if (!isLinked()) {
            handleError(new CloudSyncerError(CloudSyncerError.Type.NotLinked, "Not linked"));
            return;
        }

        // Progress information
        progressTotal = syncLocalDeletedLocally.size() + syncLocalNotSynced.size()
                + syncCloudDeletedRemote.size() + syncCloudNotSynced.size();
        progressDone = 0;

        // Print to logger what is going on
        for(int i = 0; i < syncLocalDeletedLocally.size(); i++) {
            DropboxSync temp = syncLocalDeletedLocally.get(i);
            logger.info("Deleted locally, remove from cloud: " + temp.getPath() + " (folder: " + temp.isDirectory() + ")");
        }
        for(int i = 0; i < syncLocalNotSynced.size(); i++) {
            DropboxSync temp = syncLocalNotSynced.get(i);
            logger.info("Modified locally, upload to cloud: " + temp.getPath() + " (folder: " + temp.isDirectory() + ")");
        }
        for(int i = 0; i < syncCloudDeletedRemote.size(); i++) {
            DropboxSync temp = syncCloudDeletedRemote.get(i);
            logger.info("Deleted in cloud, remove locally: " + temp.getPath() + " (folder: " + temp.isDirectory() + ")");
        }
        for(int i = 0; i < syncCloudNotSynced.size(); i++) {
            DropboxSync temp = syncCloudNotSynced.get(i);
            logger.info("Modified in cloud, download to local: " + temp.getPath() + " (folder: " + temp.isDirectory() + ")");
        }

        // Delete files / folders in cloud that have been
        // deleted on local machine.
        for(int i = 0; i < syncLocalDeletedLocally.size(); i++) {
            progressDone++;

            DropboxSync sync = syncLocalDeletedLocally.get(i);
            File localFile = new File(sync.getPath());
            String filename = localFile.getName();
            String parentFolder = localFile.getParent();

            // Top-level entries have the parent "/". Clearing it makes the search target the cloud
            // root itself, for example "/Anoc" instead of "/Anoc/".
            if(areEqual(parentFolder, Constant.CHARACTER_SEPARATOR)) {
                parentFolder = "";
            }

            List<CloudItem> items = null;

            try {
                items = search(cloudRootFolderWithSlash + parentFolder);
            } catch(PathNotFoundException exc) {
                // If the parent folder no longer exists in the cloud, nothing is left to delete
                // there. Only the database row is dropped.
                logger.error("[processNextSync] The path '" + cloudRootFolderWithSlash + parentFolder + "' was not found. Remove it from database");
                database.removeById(sync.getId());
                continue;
            }

            boolean found = false;

            for(CloudItem item : items) {
                File itemFile = new File(item.getAbsolutePath());

                if(areEqual(itemFile.getName(), filename)) {
                    if(item.isDirectory()) {
                        deleteFolder(cloudRootFolderWithSlash + sync.getPath());
                    } else {
                        deleteFile(cloudRootFolderWithSlash + sync.getPath());
                    }

                    found = true;
                    break;
                }
            }

            if(!found) {
                logger.warn("The file " + filename + " does not exist in cloud. Do nothing.");
            }

            // The row is removed whether or not the cloud item was found. This way a local
            // deletion is processed only once.
            database.removeById(sync.getId());
        }

        // Upload files / folders that have been added locally
        // or modified to cloud.
        for(int i = 0; i < syncLocalNotSynced.size(); i++) {
            progressDone++;

            DropboxSync sync = syncLocalNotSynced.get(i);
            File localFile = new File(sync.getPath());
            String filename = localFile.getName();
            String parentFolder = localFile.getParent();

            if(areEqual(parentFolder, Constant.CHARACTER_SEPARATOR)) {
                parentFolder = "";
            }

            List<CloudItem> items;

            try {
                items = search(cloudRootFolderWithSlash + parentFolder);
            } catch(PathNotFoundException exc) {
                logger.error("[processNextSync] The path '" + cloudRootFolderWithSlash + parentFolder + "' was not found. Remove it from database");
                database.removeById(sync.getId());
                continue;
            }

            boolean exist = false;

            // Iterate through items and compare name with current file
            // that shall be uploaded to cloud.
            for(final CloudItem item : items) {
                // New up a File object and get its name. This is
                // trick to normalize the name.
                File itemFile = new File(item.getAbsolutePath());

                if(!areEqual(itemFile.getName(), filename)) {
                    continue;
                }

                exist = true;

                // Verify that it is not a folder with same name.
                if(!item.isDirectory() && !sync.isDirectory()) {

                    FileInputStream input = null;

                    File dir = filesystem.getLocalRootFolder();
                    File localToUpload = new File(dir.getAbsolutePath() + sync.getPath());

                    try {
                        input = new FileInputStream(localToUpload);
                        Date modified = uploadFile(cloudRootFolderWithSlash + sync.getPath(), input, localToUpload.length(), item.getRevision());

                        // Set the last updated information
                        sync.setSynced(true);
                        sync.setModified(modified);
                        database.saveOrUpdate(sync);
                    } catch(FileNotFoundException exc) {
                        logger.error(exc, "Could not upload file since file does not exist");
                        database.removeById(sync.getId());
                        // A file that vanished locally between scanning and upload loses its
                        // database row and is skipped.
                        continue;
                    } catch (PathNotFoundException e) {
                        database.removeById(sync.getId());
                        continue;
                    } finally {
                        if(input != null) {
                            try {
                                input.close();
                            } catch(IOException exc) {
                                logger.error(exc, "Could not close input stream");
                            }
                        }
                    }
                } else {
                    // At least one of them is a directory. Ok.
                    logger.debug(String.format("The element '%s' or '%s' is a directory. Do nothing.", item.getAbsolutePath(), sync.getPath()));
                    sync.setSynced(true);
                    sync.setModified(item.getModifiedAt());
                    database.saveOrUpdate(sync);
                }

                // Since we found a file on
                // same place, no need to continue search
                // in other files.
                break;
            }

            // If a file has not been found, then upload the
            // file / folder to cloud.
            if(!exist) {
                // Folders are created in list order, which follows the local scan order. Parents
                // were added before their children, unless the database returns a different order.
                if(sync.isDirectory()) {
                    // Upload new folder
                    Date modified = createFolder(cloudRootFolderWithSlash + sync.getPath());
                    sync.setSynced(true);
                    sync.setModified(modified);
                    database.saveOrUpdate(sync);
                    continue;
                } else {
                    // Upload new file
                    FileInputStream input = null;

                    File dir = filesystem.getLocalRootFolder();
                    File localToUpload = new File(dir.getAbsolutePath() + sync.getPath());

                    try {
                        input = new FileInputStream(localToUpload);
                        Date modified = uploadFile(cloudRootFolderWithSlash + sync.getPath(), input, localToUpload.length(), null);
                        sync.setSynced(true);
                        sync.setModified(modified);
                        database.saveOrUpdate(sync);
                    } catch(FileNotFoundException exc) {
                        logger.error(exc, "Could not upload file since file does not exist");
                        database.removeById(sync.getId());
                    } catch (PathNotFoundException e) {
                        database.removeById(sync.getId());
                    } finally {
                        if(input != null) {
                            try {
                                input.close();
                            } catch(IOException exc) {
                                logger.error(exc, "Could not close input stream");
                            }
                        }
                    }
                }


            }
        }

        // Iterate changes in cloud from the last sync
        // and delete the local files / folders
        for(int i = 0; i < syncCloudDeletedRemote.size(); i++) {
            progressDone++;

            final DropboxSync sync = syncCloudDeletedRemote.get(i);
            File dir = filesystem.getLocalRootFolder();
            File localFile = new File(dir.getAbsolutePath() + sync.getPath());
            // The entry is a row that was synced before and is now gone from the cloud. The local
            // file or folder is removed and the row dropped, so the next scan does not treat it as
            // a new local file.
            filesystem.tryDeleteDirectory(localFile);
            database.removeById(sync.getId());
        }

        // Iterate changes in cloud from last sync
        // and download them to local disk.
        for(int i = 0; i < syncCloudNotSynced.size(); i++) {
            progressDone++;

            final DropboxSync sync = syncCloudNotSynced.get(i);

            if(sync.isDirectory()) {
                // Get local root folder and create the used path
                File dir = filesystem.getLocalRootFolder();
                File localFile = new File(dir.getAbsolutePath() + sync.getPath());

                if(!localFile.exists()) {
                    // mkdirs also creates any missing parents, so a folder can be materialised
                    // before its parent entry is processed.
                    localFile.mkdirs();
                }

                // Every row with this path is updated, so duplicate rows stay consistent. A new
                // row is inserted only when none exists; sync then has id -1, taken from the cloud
                // walk.
                List<DropboxSync> previousFileList = database.getByPath(sync.getPath());

                if(previousFileList.size() > 0) {
                    for (int j = 0; j < previousFileList.size(); j++) {
                        DropboxSync temp = previousFileList.get(j);
                        temp.setSynced(true);
                        temp.setModified(sync.getModified());
                        database.saveOrUpdate(temp);
                    }
                } else {
                    sync.setSynced(true);
                    database.saveOrUpdate(sync);
                }
            } else {
                File dir = filesystem.getLocalRootFolder();
                File localFile = new File(dir.getAbsolutePath() + sync.getPath());
                Date modified;

                try {
                    modified = downloadFile(cloudRootFolderWithSlash + sync.getPath(), localFile);
                } catch (PathNotFoundException e) {
                    // The entry comes from the cloud scan with id -1, so no row is removed: a
                    // synced row stays, and the next run's DeletedRemote pass removes the local
                    // copy of a file that is gone from the cloud.
                    database.removeById(sync.getId());
                    // Dropped like a finished entry, so the next pass does not download it again.
                    syncCloudNotSynced.remove(i);
                    i = -1;
                    continue;
                }

                List<DropboxSync> previousFileList = database.getByPath(sync.getPath());

                if(previousFileList.size() > 0) {
                    for(int j = 0; j < previousFileList.size(); j++) {
                        DropboxSync temp = previousFileList.get(j);
                        temp.setSynced(true);
                        temp.setModified(modified);
                        database.saveOrUpdate(temp);
                    }
                } else {
                    sync.setSynced(true);
                    sync.setModified(modified);
                    database.saveOrUpdate(sync);
                }
            }

            // Removing the finished entry and resetting i to -1 makes the next pass start again at
            // index 0. Each pass therefore handles the head of the list until the list is empty.
            // Without the reset, the removal would shift the remaining entries and every second
            // one would be skipped.
            syncCloudNotSynced.remove(i);
            // Together with the removal above, this keeps the download loop at O(n) passes. It
            // also leaves syncCloudNotSynced empty once processNextSync returns normally.
            i = -1;
        }
    }

    protected abstract void handleError(CloudSyncerError error);

    /**
     * Gets all folders and files on local disk.
     * @return  true if no errors occured.
     */
    private boolean updateDatabaseFromFilesystem() {
        List<DropboxSync> fileList = new Vector<DropboxSync>();

        // Get all current folders / files on local disk.
        if(!getFileStructureLocal(
                filesystem.getLocalRootFolder().getAbsolutePath(),
                "",
                fileList)) {
            return false;
        }

        // Get all folders / files that exist in database.
        List<DropboxSync> previousFileList = database.getAll();

        // If a folder / file that exist in file system is not
        // found in the database, insert it.
        for(int i = 0; i < fileList.size(); i++) {
            DropboxSync sync = fileList.get(i);
            boolean exist = false;

            for(int j = 0; j < previousFileList.size(); j++) {
                DropboxSync sync2 = previousFileList.get(j);

                // No break, so the whole database list is scanned. Matching ignores case, so
                // "/A.tex" and "/a.tex" count as the same entry.
                if(areEqual(sync.getPath(), sync2.getPath())) {
                    exist = true;
                }
            }

            if(!exist) {
                database.saveOrUpdate(sync);
            }
        }

        // Check whether a file / directory exists in database but
        // no longer on local disk. In that case, it must have been
        // deleted from local machine. Add flag to database.
        for(int i = 0; i < previousFileList.size(); i++) {
            DropboxSync prev = previousFileList.get(i);
            boolean exist = false;

            for(int j = 0; j < fileList.size(); j++) {
                DropboxSync current = fileList.get(j);

                if(areEqual(prev.getPath(), current.getPath())) {
                    exist = true;
                }
            }

            if(!exist) {
                // The row is saved only when the flag changes, which avoids rewriting rows already
                // marked as deleted.
                if(!prev.isDeletedLocally()) {
                    prev.setDeletedLocally(true);
                    database.saveOrUpdate(prev);
                }
            }
        }

        // Collect the pending local changes.
        previousFileList = database.getAll();

        for(int i = 0; i < previousFileList.size(); i++) {
            DropboxSync sync = previousFileList.get(i);

            if(sync.isDeletedLocally()) {
                syncLocalDeletedLocally.add(sync);
            }

            // A row flagged as deleted is queued only for deletion, never also for upload.
            if(!sync.isDeletedLocally() && !sync.isSynced()) {
                syncLocalNotSynced.add(sync);
            }
        }

        return true;
    }

    @Override
    public void setModified(String path) {
        try {
            // Database paths always start with "/", so a relative path is normalised before the
            // lookup.
            if(!path.startsWith("/")) {
                path = "/" + path;
            }

            // Rows are only flagged when linked, so the next sync treats the file as a local
            // change to upload. Any failure is logged and swallowed.
            if (isLinked()) {
                List<DropboxSync> syncs = database.getByPath(path);

                for (int i = 0; i < syncs.size(); i++) {
                    DropboxSync sync = syncs.get(i);
                    sync.setSynced(false);
                    database.saveOrUpdate(sync);
                }
            }
        } catch (Exception exc) {
            logger.error(exc, "Could not set file to modified");
        }
    }
}
