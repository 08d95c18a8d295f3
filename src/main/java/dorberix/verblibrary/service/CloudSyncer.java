/*
 * Keeps a local root folder and a cloud root folder in step in both directions, using database
 * rows (DropboxSync) that record, per relative path, whether it is synced, deleted locally, a
 * directory and when it was last modified. synchronize removes duplicate rows, scans the local
 * tree into the database and fills the two local queues, makes sure the cloud root folder exists,
 * then scans the cloud tree and compares it with the rows to fill the two cloud queues.
 * processNextSync then applies the four queues in a fixed order. Subclasses supply the cloud calls
 * and the error handling. The queues are instance state rebuilt at the start of each synchronize
 * call, so processNextSync depends on that call having filled them.
 */
package dorberix.verblibrary.service;

import android.content.Context;

import com.dropbox.core.DbxException;
import com.dropbox.core.InvalidAccessTokenException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import dorberix.verblibrary.activity.PreferenceFragment;
import dorberix.verblibrary.database.DatabaseManager;
import dorberix.verblibrary.database.DropboxSync;
import dorberix.verblibrary.exception.PathNotFoundException;
import dorberix.verblibrary.filesystem.Filesystem;
import dorberix.verblibrary.filesystem.IFilesystem;
import dorberix.verblibrary.service.domain.CloudItem;
import dorberix.verblibrary.utility.Constant;
import dorberix.verblibrary.utility.Global;
import dorberix.verblibrary.utility.logger.ILogger;
import dorberix.verblibrary.utility.logger.LogManager;

public abstract class CloudSyncer implements ISyncer {
    private static final ILogger logger = LogManager.getLogger();

    public Context getContext() {
        return context;
    }

    /**
     * Only stores the values in protected fields; nothing in this class reads them, so they are
     * there for subclasses.
     */
    @Override
    public void setPreferenceContext(PreferenceFragment preferences, String appKeyDropbox) {
        this.preferences = preferences;
        this.appKeyDropbox = appKeyDropbox;
    }

    /**
     * Clears the synced flag on every row for the path, so the next updateDatabaseFromFilesystem
     * puts it in syncLocalNotSynced, unless the row is marked deleted locally. Does nothing when
     * not linked. Any failure, including a null path, is caught and only logged.
     */
    @Override
    public void setModified(String path) {
        try {
            // Rows hold paths built by getFileStructureLocal with a leading slash, so
            // "notes/a.txt" becomes "/notes/a.txt" before the lookup.
            if (!path.startsWith("/")) path = "/" + path;

            if (isLinked()) {
                List<DropboxSync> getByPathList = database.getByPath(path);

                for (int i = 0; i < getByPathList.size(); i++) {
                    DropboxSync dropboxSync = getByPathList.get(i);
                    dropboxSync.setSynced(false);

                    database.saveOrUpdate(dropboxSync);
                }
            }
        } catch (Exception e) {
            logger.error(e, "Could not set file to modified");
        }
    }

    @Override
    public void synchronize() {
        // Cleared before each run so that only errors from this run are seen there; errors are
        // passed to handleError.
        Global.lastCloudSyncerError = null;

        if (!isLinked()) {
            logger.debug("Cloud service is not linked. Do nothing.");
            return;
        }

        logger.info("Synchronize with cloud");

        // Fresh queues for each run. updateDatabaseFromFilesystem fills the two local ones, the
        // comparison below fills the two cloud ones, and processNextSync reads all four.
        syncLocalDeletedLocally = new Vector<DropboxSync>();
        syncLocalNotSynced = new Vector<DropboxSync>();
        syncCloudDeletedRemote = new Vector<DropboxSync>();
        syncCloudNotSynced = new Vector<DropboxSync>();

        // Removing duplicate rows first means most getByPath lookups below find at most one row.
        assureDatabaseIntegrity();

        // Fails when the local root is missing or is not a directory, or when a directory cannot
        // be listed; the run then stops before any cloud call.
        if (!updateDatabaseFromFilesystem()) {
            handleError(new CloudSyncerError(CloudSyncerError.Type.Database, "Could not update database"));
            return;
        }

        try {
            boolean bFound = false;

            List<CloudItem> entryList = search(Constant.CHARACTER_SEPARATOR);

            for (CloudItem dropboxEntry : entryList) {
                // search names each entry with a leading separator, e.g. "/Anoc", the form of
                // cloudRootFolderWithSlash. Comparison ignores case, so a root folder that differs
                // from cloudRootFolderWithSlash only in letter case counts as present and is not
                // created again.
                if (areEqual(dropboxEntry.getName(), cloudRootFolderWithSlash)) {
                    bFound = true;
                    break;
                }
            }

            // The date returned by createFolder is not needed for the root folder, so it is
            // dropped.
            if (!bFound)
                createFolder(cloudRootFolderWithSlash);

            List<DropboxSync> fileStructureCloud = new Vector<DropboxSync>();

            // Cloud paths come back relative to the cloud root, in the same form as the database
            // paths, so they can be looked up directly.
            if (!getFileStructureCloud(cloudRootFolderWithSlash, fileStructureCloud)) {
                handleError(new CloudSyncerError(CloudSyncerError.Type.CloudStructure, "Could not get cloud structure"));
                return;
            }

            // IsNotSynced
            for (DropboxSync fileDropbox : fileStructureCloud) {
                List<DropboxSync> databaseList = database.getByPath(fileDropbox.getPath());

                // No row means the item exists only in the cloud, so it is queued for download.
                if (databaseList.size() == 0) {
                    syncCloudNotSynced.add(fileDropbox);
                } else if (databaseList.size() == 1) {
                    DropboxSync databaseFile = databaseList.get(0);

                    // Queued only when the row is synced, both dates are present and the database
                    // date is earlier. For example, a row at 10:00 against a cloud date of 10:05
                    // gives compareTo < 0, so it is queued; equal dates are not queued. An
                    // unsynced row is left to pass 2, which uploads the local change.
                    if (databaseFile.isSynced() && databaseFile.getModified() != null && fileDropbox.getModified() != null)
                        if (databaseFile.getModified().compareTo(fileDropbox.getModified()) < 0)
                            syncCloudNotSynced.add(fileDropbox);
                } else {
                    logger.error("Warning: There exists more than one path: " + fileDropbox.getPath());

                    // Keeps the first row getByPath returns and removes the rest, then compares
                    // that first row exactly as in the single-row case.
                    for (int i = 1; i < databaseList.size(); i++) {
                        DropboxSync dropboxSync = databaseList.get(i);
                        logger.warn("Remove path: " + dropboxSync.getPath());
                        database.removeById(dropboxSync.getId());
                    }

                    DropboxSync databaseFile = databaseList.get(0);

                    if (databaseFile.isSynced() && databaseFile.getModified() != null && fileDropbox.getModified() != null)
                        if (databaseFile.getModified().compareTo(fileDropbox.getModified()) < 0)
                            syncCloudNotSynced.add(fileDropbox);
                }
            }

            // DeletedRemote
            List<DropboxSync> fileListDatabase = database.getAll();

            // A synced row whose path is missing from the cloud scan was deleted remotely and is
            // queued for local deletion. An unsynced row is new locally and is uploaded by pass 2
            // instead. Paths are compared with areEqual, so letter case is ignored.
            for (int i = 0; i < fileListDatabase.size(); i++) {
                DropboxSync dropboxDatabase = fileListDatabase.get(i);
                boolean bFoundPath = false;

                for (int j = 0; j < fileStructureCloud.size(); j++) {
                    DropboxSync dropboxFile = fileStructureCloud.get(j);

                    if (areEqual(dropboxFile.getPath(), dropboxDatabase.getPath())) {
                        bFoundPath = true;
                    }
                }

                if (!bFoundPath && dropboxDatabase.isSynced()) {
                    syncCloudDeletedRemote.add(dropboxDatabase);
                }
            }

            // Any exception from the cloud calls in processNextSync ends up in the catches below
            // and stops the passes that have not yet run.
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
    }

    /**
     * Walks the tree depth first. rootPath is the absolute directory on disk and path is the
     * relative form, starting from "", so root/notes/a.txt yields "/notes" and then
     * "/notes/a.txt". A directory is added before its children. A false result from any
     * subdirectory ends the whole scan, and entries already added stay in the list.
     */
    private boolean getFileStructureLocal(String rootPath, String path, List<DropboxSync> fileStructureList) {
        File file = new File(rootPath);

        if (!file.exists() || !file.isDirectory())
            return false;

        File[] fileList = file.listFiles();

        if (fileList == null) // TODO This is the case if it is a directory, but with no access rights
            return false;

        for (File file2 : fileList) {
            // Skips entries that disappeared between listing and checking.
            if (!file2.exists())
                continue;

            DropboxSync dropboxSync = new DropboxSync();
            // An id of -1 marks an entry built from a scan rather than read from the database.
            dropboxSync.setId((long) -1);
            dropboxSync.setSynced(false);
            dropboxSync.setDeletedLocally(false);
            dropboxSync.setPath(path + "/" + file2.getName());

            String rootPathSubTree = rootPath + "/" + file2.getName();
            String pathSubTree = path + "/" + file2.getName();

            if (file2.isDirectory()) {
                dropboxSync.setDirectory(true);
                fileStructureList.add(dropboxSync);

                if (!getFileStructureLocal(rootPathSubTree, pathSubTree, fileStructureList))
                    return false;
            } else {
                dropboxSync.setDirectory(false);
                fileStructureList.add(dropboxSync);
            }
        }

        return true;
    }

    /**
     * Recursive like the local scan, but it recurses on the absolute cloud path and stores the
     * path with the root prefix removed. For example, "/Anoc/notes/a.txt" becomes "/notes/a.txt".
     * The prefix test uses startsWith, which respects case, unlike areEqual. Each entry carries
     * the cloud modified date, and errors from search propagate as exceptions.
     */
    private boolean getFileStructureCloud(String path, List<DropboxSync> fileStructureList) throws PathNotFoundException, DbxException {
        List<CloudItem> dropboxEntryList = search(path);

        for (CloudItem dropboxEntry : dropboxEntryList) {
            DropboxSync dropboxSync = new DropboxSync();
            dropboxSync.setId((long) -1);
            dropboxSync.setPath((dropboxEntry.getAbsolutePath().startsWith(cloudRootFolderWithSlash)) ?
                    dropboxEntry.getAbsolutePath().substring(cloudRootFolderWithSlash.length()) :
                    dropboxEntry.getAbsolutePath());
            dropboxSync.setModified(dropboxEntry.getModifiedAt());
            dropboxSync.setDirectory(dropboxEntry.isDirectory());
            fileStructureList.add(dropboxSync);

            if (dropboxSync.isDirectory()) {
                if (!getFileStructureCloud(dropboxEntry.getAbsolutePath(), fileStructureList))
                    return false;
            }
        }

        return true;
    }

    /**
     * Uses three passes over the rows. The first inserts local paths that have no row, so they
     * start unsynced and not deleted. The second marks rows whose path is gone locally as deleted
     * locally. The third re-reads all rows and sorts them into the two local queues. Every path
     * match goes through areEqual.
     */
    private boolean updateDatabaseFromFilesystem() {
        // Local filesystem
        List<DropboxSync> fileStructureLocal = new Vector<DropboxSync>();

        if (!getFileStructureLocal(filesystem.getLocalRootFolder().getAbsolutePath(), "", fileStructureLocal))
            return false;

        List<DropboxSync> fileStructureDatabase = database.getAll();

        for (int i = 0; i < fileStructureLocal.size(); i++) {
            DropboxSync dropboxLocal = fileStructureLocal.get(i);
            boolean bFound = false;

            for (int j = 0; j < fileStructureDatabase.size(); j++) {
                DropboxSync dropboxDatabase = fileStructureDatabase.get(j);

                if (areEqual(dropboxLocal.getPath(), dropboxDatabase.getPath()))
                    bFound = true;
            }

            if (!bFound)
                database.saveOrUpdate(dropboxLocal);
        }

        for (int i = 0; i < fileStructureDatabase.size(); i++) {
            DropboxSync dropboxDatabase = fileStructureDatabase.get(i);
            boolean bFound = false;

            for (int j = 0; j < fileStructureLocal.size(); j++) {
                DropboxSync dropboxFile = fileStructureLocal.get(j);

                if (areEqual(dropboxDatabase.getPath(), dropboxFile.getPath()))
                    bFound = true;
            }

            // The isDeletedLocally guard avoids saving a row that is already marked.
            if (!bFound && !dropboxDatabase.isDeletedLocally()) {
                dropboxDatabase.setDeletedLocally(true);
                database.saveOrUpdate(dropboxDatabase);
            }
        }

        // Read again because the rows inserted in the first pass are not in the list read earlier.
        fileStructureDatabase = database.getAll();

        for (int i = 0; i < fileStructureDatabase.size(); i++) {
            DropboxSync dropboxDatabase = fileStructureDatabase.get(i);

            if (dropboxDatabase.isDeletedLocally())
                syncLocalDeletedLocally.add(dropboxDatabase);

            // A row that is deleted locally goes only to the deletion queue, even when it is also
            // unsynced.
            if (!dropboxDatabase.isDeletedLocally() && !dropboxDatabase.isSynced())
                syncLocalNotSynced.add(dropboxDatabase);
        }

        return true;
    }

    /**
     * Null-safe equality that ignores case by lowercasing both sides. Two nulls are equal, and
     * "/Notes/A.txt" matches "/notes/a.txt".
     */
    private boolean areEqual(String s1, String s2) {
        if (s1 == null && s2 == null)
            return true;
        else if (s1 == null && s2 != null)
            return false;
        else if (s1 != null && s2 == null)
            return false;
        else if (s1.toLowerCase().equals(s2.toLowerCase()))
            return true;
        else
            return false;
    }

    /**
     * Logs the contents of all four queues, then applies them in order: local deletions go to the
     * cloud, local changes are uploaded, remote deletions are removed locally, and remote changes
     * are downloaded. PathNotFoundException is handled item by item; other cloud exceptions
     * propagate to synchronize.
     */
    private void processNextSync() throws IOException, DbxException {
        if (!isLinked()) {
            handleError(new CloudSyncerError(CloudSyncerError.Type.NotLinked, "Not linked"));
            return;
        } else {
            for (int i = 0; i < syncLocalDeletedLocally.size(); i++) {
                DropboxSync dropboxSync = syncLocalDeletedLocally.get(i);
                logger.info("Deleted locally, remove from cloud: " + dropboxSync.getPath() + " (folder: " + dropboxSync.isDirectory() + ")");
            }

            for (int i = 0; i < syncLocalNotSynced.size(); i++) {
                DropboxSync dropboxSync = syncLocalNotSynced.get(i);
                logger.info("Modified locally, upload to cloud: " + dropboxSync.getPath() + " (folder: " + dropboxSync.isDirectory() + ")");
            }

            for (int i = 0; i < syncCloudDeletedRemote.size(); i++) {
                DropboxSync dropboxSync = syncCloudDeletedRemote.get(i);
                logger.info("Deleted in cloud, remove locally: " + dropboxSync.getPath() + " (folder: " + dropboxSync.isDirectory() + ")");
            }

            for (int i = 0; i < syncCloudNotSynced.size(); i++) {
                DropboxSync dropboxSync = syncCloudNotSynced.get(i);
                logger.info("Modified in cloud, download to local: " + dropboxSync.getPath() + " (folder: " + dropboxSync.isDirectory() + ")");
            }

            // 1. Deleted locally >> Delete there
            for (int i = 0; i < syncLocalDeletedLocally.size(); i++) {
                DropboxSync dropboxSync = syncLocalDeletedLocally.get(i);

                // File is used here only to split the path. "/notes/a.txt" gives the parent
                // "/notes" and the name "a.txt". A top-level "/a.txt" has the separator as its
                // parent, which becomes "", so search gets the bare cloud root.
                File file = new File(dropboxSync.getPath());
                String strFileName = file.getName();
                String strPath = file.getParent();
                if (areEqual(strPath, Constant.CHARACTER_SEPARATOR))
                    strPath = "";
                boolean bFound = false;
                List<CloudItem> entryList = null;

                try {
                    entryList = search(cloudRootFolderWithSlash + strPath);
                } catch (PathNotFoundException e) {
                    logger.error("[processNextSync] The path '" + cloudRootFolderWithSlash + strPath + "' was not found. Remove it from database");
                    database.removeById(dropboxSync.getId());
                    continue;
                }

                for (CloudItem dropboxEntry : entryList) {
                    // Matches by name only, ignoring case. The cloud entry's type decides between
                    // deleteFolder and deleteFile.
                    if (areEqual((new File(dropboxEntry.getAbsolutePath())).getName(), strFileName)) {
                        bFound = true;

                        if (dropboxEntry.isDirectory())
                            deleteFolder(cloudRootFolderWithSlash + dropboxSync.getPath());
                        else
                            deleteFile(cloudRootFolderWithSlash + dropboxSync.getPath());

                        database.removeById(dropboxSync.getId());
                        break;
                    }
                }

                // The row is removed even when nothing matched, so the same deletion is not tried
                // on the next run.
                if (!bFound) {
                    logger.warn("The file " + strFileName + " does not exist in cloud. Do nothing.");
                    database.removeById(dropboxSync.getId());
                }
            }

            // 2. Modified locally >> Modify there / create
            for (int i = 0; i < syncLocalNotSynced.size(); i++) {
                DropboxSync dropboxSync = syncLocalNotSynced.get(i);

                // Splits the path as in pass 1 to list the parent folder in the cloud and look for
                // an item with the same name.
                File file = new File(dropboxSync.getPath());
                String strFileName = file.getName();
                String strPath = file.getParent();
                if (areEqual(strPath, Constant.CHARACTER_SEPARATOR))
                    strPath = "";
                boolean bFound = false;
                List<CloudItem> entryList = null;

                try {
                    entryList = search(cloudRootFolderWithSlash + strPath);
                } catch (PathNotFoundException e) {
                    logger.error("[processNextSync] The path '" + cloudRootFolderWithSlash + strPath + "' was not found. Remove it from database");
                    database.removeById(dropboxSync.getId());
                    continue;
                }

                for (CloudItem dropboxEntry : entryList) {
                    if (areEqual((new File(dropboxEntry.getAbsolutePath())).getName(), strFileName)) {
                        bFound = true;

                        // When either side is a directory there is no content to transfer, so the
                        // row is marked synced with the cloud date.
                        if (dropboxEntry.isDirectory() || dropboxSync.isDirectory()) { // A resource on either side is a directory
                            logger.debug(String.format("The element '%s' or '%s' is a directory. Do nothing.", dropboxEntry.getAbsolutePath(), dropboxSync.getPath()));

                            dropboxSync.setSynced(true);
                            dropboxSync.setModified(dropboxEntry.getModifiedAt());
                            database.saveOrUpdate(dropboxSync);
                            break;
                        } else { // Both resources are files
                            File rootFolder = filesystem.getLocalRootFolder();
                            File fileToUpload = new File(rootFolder.getAbsolutePath() + dropboxSync.getPath());

                            FileInputStream fis = null;

                            try {
                                fis = new FileInputStream(fileToUpload);
                                // Passes the revision found in the cloud listing. The returned
                                // date becomes the row's modified date, which the next run
                                // compares against the cloud date.
                                Date modified = uploadFile(cloudRootFolderWithSlash + dropboxSync.getPath(), fis, fileToUpload.length(), dropboxEntry.getRevision());
                                dropboxSync.setSynced(true);
                                dropboxSync.setModified(modified);
                                database.saveOrUpdate(dropboxSync);
                                break;
                            } catch (FileNotFoundException e) {
                                logger.error(e, "Could not upload file since file does not exist");
                                database.removeById(dropboxSync.getId());
                            } catch (PathNotFoundException e) {
                                database.removeById(dropboxSync.getId());
                            } finally {
                                if (fis != null) {
                                    try {
                                        fis.close();
                                    } catch (IOException e) {
                                        logger.error(e, "Could not close input stream");
                                    }
                                }
                            }
                        }
                    }
                }

                if (!bFound) {
                    // The item is missing in the cloud, so it is created there: a folder through
                    // createFolder, or a file uploaded with a null revision. The returned date is
                    // stored either way.
                    if (dropboxSync.isDirectory()) {
                        Date modified = createFolder(cloudRootFolderWithSlash + dropboxSync.getPath());
                        dropboxSync.setSynced(true);
                        dropboxSync.setModified(modified);
                        database.saveOrUpdate(dropboxSync);
                    } else {
                        File rootFolder = filesystem.getLocalRootFolder();
                        File fileToUpload = new File(rootFolder.getAbsolutePath() + dropboxSync.getPath());

                        FileInputStream fis = null;

                        try {
                            fis = new FileInputStream(fileToUpload);
                            Date modified = uploadFile(cloudRootFolderWithSlash + dropboxSync.getPath(), fis, fileToUpload.length(), null);
                            dropboxSync.setSynced(true);
                            dropboxSync.setModified(modified);
                            database.saveOrUpdate(dropboxSync);
                        } catch (FileNotFoundException e) {
                            logger.error(e, "Could not upload file since file does not exist");
                            database.removeById(dropboxSync.getId());
                        } catch (PathNotFoundException e) {
                            database.removeById(dropboxSync.getId());
                        } finally {
                            if (fis != null) {
                                try {
                                    fis.close();
                                } catch (IOException e) {
                                    logger.error(e, "Could not close input stream");
                                }
                            }
                        }
                    }
                }
            }

            // 3. Deleted remote >> Delete locally
            for (int i = 0; i < syncCloudDeletedRemote.size(); i++) {
                // Rows here come from the database and carry real ids. tryDeleteDirectory is
                // called for files and directories alike, and the row is removed afterwards.
                DropboxSync dropboxSync = syncCloudDeletedRemote.get(i);
                File rootFolder = filesystem.getLocalRootFolder();
                File fileToDelete = new File(rootFolder.getAbsolutePath() + dropboxSync.getPath());
                filesystem.tryDeleteDirectory(fileToDelete);
                database.removeById(dropboxSync.getId());
            }

            // 4. Modified remote >> Modify locally
            for (int i = 0; i < syncCloudNotSynced.size(); i++) {
                // Directories and files are handled differently. A directory is removed from the
                // queue and i is set to -1, so after the increment the loop starts again at index
                // 0 over the shorter list. For example, with [dirA, file1], dirA is removed and
                // the loop then continues with file1 at index 0.
                DropboxSync dropboxSync = syncCloudNotSynced.get(i);

                if (dropboxSync.isDirectory()) {
                    File rootFolder = filesystem.getLocalRootFolder();
                    File folderToCreate = new File(rootFolder.getAbsolutePath() + dropboxSync.getPath());
                    // mkdirs also creates any missing parents, so the order of directories in the
                    // queue does not matter.
                    if (!folderToCreate.exists())
                        folderToCreate.mkdirs();

                    List<DropboxSync> getByPathList = database.getByPath(dropboxSync.getPath());

                    // Existing rows take the cloud date. With no row, the scanned entry (id -1) is
                    // saved as a new, synced row.
                    if (getByPathList.size() > 0) {
                        for (int j = 0; j < getByPathList.size(); j++) {
                            DropboxSync dropboxSync2 = getByPathList.get(j);
                            dropboxSync2.setSynced(true);
                            dropboxSync2.setModified(dropboxSync.getModified());
                            database.saveOrUpdate(dropboxSync2);
                        }
                    } else {
                        dropboxSync.setSynced(true);
                        database.saveOrUpdate(dropboxSync);
                    }

                    syncCloudNotSynced.remove(i);
                    i = -1;
                } else {
                    File rootFolder = filesystem.getLocalRootFolder();
                    File fileToCreate = new File(rootFolder.getAbsolutePath() + dropboxSync.getPath());
                    Date modified = null;

                    try {
                        // downloadFile writes into the local file and returns the date that is
                        // stored below.
                        modified = downloadFile(cloudRootFolderWithSlash + dropboxSync.getPath(), fileToCreate);
                    } catch (PathNotFoundException e) {
                        // The entry comes from the cloud scan with id -1, so no row is removed: a
                        // synced row stays, and the next run's DeletedRemote pass removes the
                        // local copy of a file that is gone from the cloud.
                        database.removeById(dropboxSync.getId());
                        continue;
                    }

                    // Same update-or-insert as for directories, but with the date returned by the
                    // download.
                    List<DropboxSync> getByPathList = database.getByPath(dropboxSync.getPath());

                    if (getByPathList.size() > 0) {
                        for (int j = 0; j < getByPathList.size(); j++) {
                            DropboxSync dropboxSync2 = getByPathList.get(j);
                            dropboxSync2.setSynced(true);

                            dropboxSync2.setModified(modified);
                            database.saveOrUpdate(dropboxSync2);
                        }
                    } else {
                        dropboxSync.setSynced(true);

                        dropboxSync.setModified(modified);
                        database.saveOrUpdate(dropboxSync);
                    }
                }
            }
        }
    }

    /**
     * For each path from getPathDuplicates, keeps the first row getByPath returns and removes the
     * others. A warning is logged for each removed row.
     */
    private void assureDatabaseIntegrity() {
        List<String> uniquePathList = database.getPathDuplicates();

        for (int i = 0; i < uniquePathList.size(); i++) {
            List<DropboxSync> getByPathList = database.getByPath(uniquePathList.get(i));

            for (int j = 1; j < getByPathList.size(); j++) {
                DropboxSync dropboxSync = getByPathList.get(j);

                logger.warn("Duplicate: " + dropboxSync.getPath());
                database.removeById(dropboxSync.getId());
            }
        }
    }

    private DatabaseManager database = null;
    private IFilesystem filesystem = null;
    /**
     * These four queues are null until synchronize creates them, so processNextSync must not run
     * before that.
     */
    private List<DropboxSync> syncLocalDeletedLocally = null;
    private List<DropboxSync> syncLocalNotSynced = null;
    private List<DropboxSync> syncCloudDeletedRemote = null;
    private List<DropboxSync> syncCloudNotSynced = null;

    protected PreferenceFragment preferences = null;
    protected String appKeyDropbox = null;
    protected Context context;
    protected String cloudRootFolder = "Anoc";
    /**
     * Built from cloudRootFolder when the object is created, because field initializers run before
     * the constructor body. Changing cloudRootFolder later does not change this value.
     */
    protected String cloudRootFolderWithSlash = Constant.CHARACTER_SEPARATOR + cloudRootFolder;

    /**
     * Each instance opens its own DatabaseManager but shares the Filesystem instance.
     */
    protected CloudSyncer(Context context) {
        this.context = context;
        database = new DatabaseManager(context);
        filesystem = Filesystem.getInstance();
    }

    /**
     * Called for every failure synchronize reports, and by processNextSync when the service is no
     * longer linked; how errors are shown is up to the subclass.
     */
    protected abstract void handleError(CloudSyncerError error);

    /**
     * Must return the direct children of a cloud path, each with its absolute path, name, modified
     * date, revision and directory flag. Passes 1 and 2 rely on PathNotFoundException for a
     * missing folder.
     */
    protected abstract List<CloudItem> search(String path) throws PathNotFoundException, DbxException;

    /**
     * The returned date becomes the row's modified date; PathNotFoundException skips the item.
     */
    protected abstract Date downloadFile(String path, File out) throws IOException, PathNotFoundException, DbxException;

    /**
     * parent_rev is either the cloud revision from the listing or null for a new file. The
     * returned date is stored on the row.
     */
    protected abstract Date uploadFile(String path, InputStream in, long len, String parent_rev) throws PathNotFoundException;

    /**
     * Receives absolute cloud paths starting with cloudRootFolderWithSlash, and its returned date
     * is stored for new folders.
     */
    protected abstract Date createFolder(String path) throws DbxException;

    /**
     * Both delete methods receive absolute cloud paths; the caller removes the row afterwards.
     */
    protected abstract void deleteFile(String path) throws DbxException;

    protected abstract void deleteFolder(String path) throws DbxException;
}
