/*
 * Wraps JGit operations on one working folder's repository for an Android app, turning results and
 * exceptions into GitStatus, GitResult and domain-model values and logging failures rather than
 * throwing them. setup(dir) fills the shared dir and repository fields. Most other instance
 * methods then open a short-lived Git wrapper over that repository and run one command. Network
 * calls (clone, fetch, pull, push) take optional credentials and pass any TransportException to
 * extractStatus, which tells a missing connection apart from other transport failures. Several
 * calls return empty results, null or AndroidVersion below Android API level 33 (TIRAMISU).
 * getStatus feeds stageAllChangesConflict, and getRemoteItems feeds removeRemote.
 */
package dorberix.anoclite.service;

import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.api.CheckoutCommand;
import org.eclipse.jgit.api.CloneCommand;
import org.eclipse.jgit.api.CommitCommand;
import org.eclipse.jgit.api.CreateBranchCommand;
import org.eclipse.jgit.api.FetchCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ListBranchCommand;
import org.eclipse.jgit.api.MergeCommand;
import org.eclipse.jgit.api.MergeResult;
import org.eclipse.jgit.api.PullCommand;
import org.eclipse.jgit.api.PushCommand;
import org.eclipse.jgit.api.RmCommand;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.errors.CheckoutConflictException;
import org.eclipse.jgit.api.errors.NoHeadException;
import org.eclipse.jgit.api.errors.RefAlreadyExistsException;
import org.eclipse.jgit.api.errors.RefNotFoundException;
import org.eclipse.jgit.api.errors.TransportException;
import org.eclipse.jgit.api.errors.UnmergedPathsException;
import org.eclipse.jgit.api.errors.WrongRepositoryStateException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.lib.BranchTrackingStatus;
import org.eclipse.jgit.lib.ConfigConstants;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.RemoteConfig;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.transport.URIish;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.eclipse.jgit.treewalk.AbstractTreeIterator;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.eclipse.jgit.treewalk.FileTreeIterator;

import dorberix.anoclite.domain.BranchModel;
import dorberix.anoclite.domain.GitFileModel;
import dorberix.anoclite.domain.RemoteModel;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

/**
 * Each instance keeps state between calls only in dir and repository, both set by setup. clone and
 * exists(File) work on their arguments instead. A Git built with new Git(repository) does not
 * close the repository it wraps, so the many try-with-resources blocks here leave the shared
 * repository open for later calls.
 */
public class GitService {
    private static final ILogger logger = LogManager.getLogger();
    /**
     * Null until setup runs, and it stays null if setupRepository fails. exists() checks for that
     * case, while most other methods hand the field straight to new Git.
     */
    private Repository repository;
    /**
     * Folder given to setup. setupRepository looks for its .git child, and init creates a
     * repository here, returning Error while it is still null.
     */
    private File dir;

    // TODO: Does this work with AH < 33?
    private static int countCommitsBetween(Repository repository, ObjectId from, ObjectId to) {
        // Counts the commits reachable from to but not from from, which pull uses as the number of
        // commits it brought in. For example, with old HEAD A and new HEAD A-B-C the walk yields C
        // and B, giving 2. Any exception is logged and reported as 0, so a failed count never
        // fails the caller.
        int count = 0;
        try (RevWalk revWalk = new RevWalk(repository)) {
            RevCommit revFrom = revWalk.parseCommit(from);
            RevCommit revTo = revWalk.parseCommit(to);

            revWalk.markStart(revTo); // Marks the new HEAD commit as the starting point
            revWalk.markUninteresting(revFrom); // Marks the previous HEAD commit as uninteresting

            // The loop body only counts, and the walk stops once it reaches from or its ancestors.
            for (RevCommit commit : revWalk) {
                count++;
            }
        } catch (Exception exception) {
            logger.error(exception, "[countCommitsBetween] Could not count commits.");
            return 0;
        }

        return count;
    }

    /**
     * Walks the cause chain of a transport failure, starting at its cause, for at most 25 levels,
     * which also bounds the loop if a chain refers back to itself. Any IOException found means
     * NoConnection. For example, a chain ending in java.net.UnknownHostException gives
     * NoConnection, because that class is an IOException.
     */
    private GitStatus extractStatus(TransportException exception) {
        // Probably not nice. But it works.
        Throwable cause = exception.getCause();
        int count = 0;
        while (cause != null && count < 25) {
            count++;
            if (cause instanceof IOException) {
                logger.error(exception, "[extractStatus] No connection.");
                return GitStatus.NoConnection;
            }
            cause = cause.getCause();
        }

        // Reached when no IOException shows up in the first 25 causes or the chain ends sooner.
        // Every such transport failure is reported as InvalidCredentials.
        logger.error(exception, "[extractStatus] Invalid credentials.");
        return GitStatus.InvalidCredentials;
    }

    /**
     * Resolves HEAD to a commit id and parses it into a commit, inside a RevWalk that is closed
     * when the method returns. Parse failures surface as IOException to the caller.
     */
    private static RevCommit getHeadCommit(Repository repository) throws IOException {
        try (RevWalk revWalk = new RevWalk(repository)) {
            // Resolve the HEAD reference to the current commit
            ObjectId headCommitId = repository.resolve("HEAD");
            return revWalk.parseCommit(headCommitId);
        }
    }

    /**
     * Builds a tree iterator for the tree with the given id, for use as the old side of a diff.
     * diff passes HEAD's tree id, and parseTree turns the id into the RevTree whose id the parser
     * is reset to.
     */
    private static AbstractTreeIterator prepareTreeParser(Repository repository, ObjectId objectId) throws IOException {
        // from the commit we can build the tree which allows us to construct the TreeParser

        try (ObjectReader reader = repository.newObjectReader()) {
            CanonicalTreeParser treeParser = new CanonicalTreeParser();
            try (RevWalk walk = new RevWalk(repository)) {
                RevTree tree = walk.parseTree(objectId);
                treeParser.reset(reader, tree.getId());
            }

            return treeParser;
        }
    }

    /**
     * Renders one diff entry as patch text into memory and logs it at info level. setRepository
     * must come before format so the formatter can read the file contents it compares.
     */
    private static void printDiff(Repository repository, DiffEntry diffEntry) throws IOException {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream();
             DiffFormatter formatter = new DiffFormatter(out);) {
            formatter.setRepository(repository);
            formatter.format(diffEntry);
            logger.info("DIFF: " + out.toString());
        }
    }

    /**
     * Opens the repository whose git directory is dir/.git. readEnvironment lets GIT_* environment
     * variables take part in the lookup. Any throwable is logged and mapped to null, which
     * exists() later reports as false.
     */
    private Repository setupRepository() {
        FileRepositoryBuilder builder = new FileRepositoryBuilder();
        File gitDir = new File(dir, Constants.DOT_GIT);
        try {
            Repository repository = builder.setGitDir(gitDir)
                    .readEnvironment()
                    .findGitDir()
                    .build();
            return repository;
        } catch (Throwable throwable) {
            logger.error("[setupRepository] Could not get status of repo. Assume git is not available: " + throwable.getMessage());
        }

        return null;
    }

    /**
     * Creates a branch at the current HEAD without switching to it. A duplicate name gives
     * AlreadyExists. A repository with no commits, where HEAD cannot serve as the start point,
     * gives HeadNotFound.
     */
    public GitStatus addLocalBranch(String branch) {
        GitStatus status = GitStatus.Ok;
        // Use try-with-resources to make sure Git is cleaned up properly.
        try (Git git = new Git(repository)) {
            logger.info("[addLocalBranch]");
            git.branchCreate().setName(branch).call();
        } catch (RefAlreadyExistsException exception) {
            status = GitStatus.AlreadyExists;
            logger.error(exception, "[addLocalBranch] Branch already exists.");
        } catch (RefNotFoundException exception) {
            status = GitStatus.HeadNotFound;
            logger.error(exception, "[addLocalBranch] HEAD not found. Please do at least one commit before creating new branch.");
        } catch (Exception exception) {
            status = GitStatus.Error;
            logger.error(exception, "[addLocalBranch] Could not add local branch.");
        }

        return status;
    }

    /**
     * Local mode switches to an existing branch by name. Remote mode creates a local branch of the
     * same name starting at origin/<branch>, records that ref as its upstream, and sets the
     * command's forced flag. For example, "feature" becomes a local feature branch tracking
     * origin/feature. If a local branch of that name already exists, creation fails and the
     * general catch reports Error.
     */
    public GitStatus checkout(String branch, boolean isLocal) {
        GitStatus status = GitStatus.Ok;
        try (Git git = new Git(repository)) {
            logger.info("[checkout]");

            CheckoutCommand command;
            if (isLocal) {
                command = git.checkout().setName(branch);
            } else {
                command = git.checkout().setCreateBranch(true).setName(branch).setUpstreamMode(CreateBranchCommand.SetupUpstreamMode.SET_UPSTREAM).setStartPoint("origin/" + branch).setForced(true);
            }
            command.call();
        } catch (CheckoutConflictException exception) {
            status = GitStatus.Conflict;
            logger.error(exception, "[checkout] Could not checkout: Conflict.");
        } catch (Exception exception) {
            status = GitStatus.Error;
            logger.error(exception, "[checkout] Could not checkout.");
        }

        return status;
    }

    /**
     * Clones url into a new subfolder of directory named after the url's last path segment, minus
     * a trailing .git. For example, a url ending in /team/app.git cloned into /data lands in
     * /data/app. It refuses when that folder already exists or Android is below API 33, and maps
     * transport failures through extractStatus.
     */
    public GitStatus clone(String url, String directory, GitCredentials credentials) {
        try {
            logger.info("[clone]");

            // Checked before any parsing, so old Android versions always get AndroidVersion
            // whatever the input.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                return GitStatus.AndroidVersion;
            }

            // Strip a trailing ".git" from the url
            String repository = url.replaceAll("\\.git$", "");
            // Keep only the last path segment as the directory name
            int i = repository.lastIndexOf("/");
            // Without a slash, the whole stripped url becomes the folder name.
            if (i != -1) {
                repository = repository.substring(i + 1);
            }

            File file = new File(directory + File.separator + repository);
            // An existing entry of that name, even an empty folder, stops the clone with
            // AlreadyExists, so nothing in it is overwritten.
            if (file.exists()) {
                return GitStatus.AlreadyExists;
            }

            CloneCommand command = Git.cloneRepository().setURI(url).setDirectory(file);
            // Null credentials mean no credentials provider is set on the command.
            if (credentials != null) {
                command.setCredentialsProvider(new UsernamePasswordCredentialsProvider(credentials.getUsername(), credentials.getPassword()));
            }
            // Only the returned Git is closed. The service's repository and dir fields are
            // untouched, so working with the clone needs setup on its folder.
            Git git = command.call();
            git.close();
        } catch (TransportException exception) {
            return extractStatus(exception);
        } catch (Throwable exception) {
            logger.error(exception, "[clone] Could not clone.");
            return GitStatus.Error;
        }

        return GitStatus.Ok;
    }

    /**
     * Commits whatever is already staged, with name and email as author. Staging happens
     * elsewhere, for example in stageAllChangesConflict or markAsResolved. An index with unmerged
     * paths, or a repository state that forbids committing, is reported as Conflict.
     */
    public GitStatus commit(String message, String name, String email) {
        GitStatus status = GitStatus.Ok;
        // Use try-with-resources to make sure Git is cleaned up properly.
        try (Git git = new Git(repository)) {
            logger.info("[commit]");
            CommitCommand command = git.commit();
            command.setAuthor(name, email);
            command.setMessage(message);
            command.call();
        } catch (UnmergedPathsException | WrongRepositoryStateException exception) {
            status = GitStatus.Conflict;
            logger.error(exception, "[commit] Could not commit. Unmerged changes.");
        } catch (Exception exception) {
            status = GitStatus.Error;
            logger.error(exception, "[commit] Could not commit.");
        }

        return status;
    }

    /**
     * Builds one patch text covering every difference between HEAD's tree and the files on disk,
     * read through FileTreeIterator rather than from the index. All entries are formatted into the
     * same buffer and returned with Ok. With no commits, log throws NoHeadException, which becomes
     * HeadNotFound.
     */
    public GitDiffResult diff() {
        // Use try-with-resources to make sure Git is cleaned up properly.
        try (Git git = new Git(repository);
             ByteArrayOutputStream out = new ByteArrayOutputStream();
             DiffFormatter formatter = new DiffFormatter(out);) {
            formatter.setRepository(repository);
            // setMaxCount(1) keeps only the first commit the log yields, the one HEAD points to.
            final RevCommit headCommit = git.log().setMaxCount(1).call().iterator().next();
            final RevTree headTree = headCommit.getTree();

            // Each entry's patch is appended to out in turn, so the returned text holds all
            // changed files in the order scan reports them.
            for (DiffEntry diffEntry : formatter.scan(prepareTreeParser(git.getRepository(), headTree),
                    new FileTreeIterator(git.getRepository())))
            {
                formatter.format(diffEntry);
            }

            return new GitDiffResult(GitStatus.Ok, out.toString());
        } catch (NoHeadException exception) {
            logger.error(exception, "[diff] Could not get diff: Missing HEAD commit first.");
            return new GitDiffResult(GitStatus.HeadNotFound);
        } catch (Exception exception) {
            logger.error(exception, "[diff] Could not get diff.");
            return new GitDiffResult(GitStatus.Error);
        }
    }

    // Sets the branch to track origin and pushes it there.
    public GitStatus enableTracking(String remoteInformation, GitCredentials credentials) {
        // remoteInformation may be a full ref name; shortenRefName turns refs/heads/dev into dev.
        // The branch section is saved before the push, so a failed push still leaves tracking
        // configured. The push uses refspec dev:dev against the push command's default remote.
        GitStatus status = GitStatus.Ok;
        // Use try-with-resources to make sure Git is cleaned up properly.
        try (Git git = new Git(repository)) {
            logger.info("[enableTracking]");
            String branch = Repository.shortenRefName(remoteInformation);

            // Set up the local branch to track the remote branch
            StoredConfig config = git.getRepository().getConfig();
            config.setString("branch", branch, "remote", "origin");
            config.setString("branch", branch, "merge", "refs/heads/" + branch);
            // save writes the changed config to disk. Without it the branch entries would exist
            // only in memory.
            config.save();

            PushCommand pushCommand = git.push();
            pushCommand.setRefSpecs(new RefSpec(branch + ":" + branch));
            if (credentials != null) {
                pushCommand.setCredentialsProvider(new UsernamePasswordCredentialsProvider(credentials.getUsername(), credentials.getPassword()));
            }
            pushCommand.call();
        } catch (Exception exception) {
            status = GitStatus.Error;
            logger.info("[enableTracking] Could not enable tracking.");
        }

        return status;
    }

    /**
     * Returns false when setup could not build a repository. Otherwise it returns whether that
     * repository's object database exists on disk.
     */
    public boolean exists() {
        if (repository == null) {
            // The repository is null if it could not be set up.
            return false;
        }

        return repository.getObjectDatabase().exists();
    }

    /**
     * Runs the same check for any folder without touching the service's fields. The temporary
     * repository is closed by try-with-resources, and any throwable while building or checking
     * means false.
     */
    public boolean exists(File directory) {
        FileRepositoryBuilder builder = new FileRepositoryBuilder();
        File gitDir = new File(directory, Constants.DOT_GIT);
        try (Repository repository = builder.setGitDir(gitDir)
                    .readEnvironment()
                    .findGitDir()
                    .build()) {
            return repository.getObjectDatabase().exists();
        } catch (Throwable throwable) {
            logger.error("[exists] Could not get status of repo. Assume git is not available: " + throwable.getMessage());
            return false;
        }
    }

    public GitStatus fetch(GitAction action, GitCredentials credentials) {
        GitStatus status = GitStatus.Ok;
        // Use try-with-resources to make sure Git is cleaned up properly.
        try (Git git = new Git(repository)) {
            logger.info("[fetch]");
            FetchCommand command = git
                    .fetch()
                    // Remote: usually origin
                    .setRemote("origin")
                    // 'Refspec' defines the mapping between remote refs (usually branches) and
                    // their local counterparts. So, it tells Git "pull from this remote branch into which local branch"
                    .setRefSpecs(new RefSpec("+refs/heads/*:refs/remotes/origin/*"))
                    // Prune refs deleted on the remote if requested.
                    .setRemoveDeletedRefs(action == GitAction.DoFetchAndPrune);
            if (credentials != null) {
                command.setCredentialsProvider(new UsernamePasswordCredentialsProvider(credentials.getUsername(), credentials.getPassword()));
            }
            command.call();
        } catch (TransportException exception) {
            return extractStatus(exception);
        } catch (Exception exception) {
            status = GitStatus.Error;
            logger.error(exception, "[fetch] Could not fetch.");
        }

        return status;
    }

    /**
     * Reads ahead/behind counts for the checked-out branch, whose short name comes from
     * repository.getBranch(). Returns null below API 33 or on any failure, so callers must check
     * for null, as getStatus does.
     */
    public GitBranchInfo getBranchInfo() {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                logger.warn("[getBranchInfo] Android version too low.");
                return null;
            }

            return getBranchInfo(repository.getBranch());
        } catch (IOException exception) {
            logger.error(exception, "[getBranchInfo] Could not get current branch.");
        } catch (Throwable exception) {
            logger.error(exception, "[getBranchInfo] Could not get current branch.");
        }

        return null;
    }

    /**
     * BranchTrackingStatus compares the branch with its configured upstream. A null status yields
     * a GitBranchInfo with the upstream flag false and both counts 0. With an upstream, 2 local
     * commits missing on the remote and 1 remote commit missing locally give an ahead count of 2
     * and a behind count of 1. An IOException returns null.
     */
    public GitBranchInfo getBranchInfo(String branch) {
        try {
            BranchTrackingStatus status = BranchTrackingStatus.of(repository, branch);
            if (status == null) {
                logger.warn("[getBranchInfo] Tracking not setup (" + branch + ").");
                return new GitBranchInfo(branch, false, 0, 0);
            }

            logger.info("[getBranchInfo] Ahead: " + status.getAheadCount() + ". Behind: " + status.getBehindCount() + " (" + branch + ").");
            return  new GitBranchInfo(branch, true, status.getBehindCount(), status.getAheadCount());
        } catch (IOException exception) {
            logger.error(exception, "Could not get current branch.");
        }

        return null;
    }

    /**
     * Lists branches by full ref name, for example refs/heads/main. It uses ALL mode and drops
     * anything under refs/remotes/. Setup failure, API below 33 or an error each give an empty
     * list, so the result is never null.
     */
    public List<BranchModel> getLocalBranches() {
        logger.info("[getLocalBranches]");

        Repository repository = getRepository();
        List<BranchModel> results = new ArrayList<>();
        if (repository == null) {
            return results;
        }

        try (Git git = new Git(repository)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                return results;
            }

            List<Ref> refs = git.branchList().setListMode(ListBranchCommand.ListMode.ALL).call();
            for (Ref ref : refs) {
                String branch = ref.getName();
                if (branch.startsWith(Constants.R_REMOTES)) {
                    // Ignore not local branches
                    continue;
                }

                results.add(new BranchModel(branch));
            }
        } catch (Exception exception) {
            logger.error(exception, "[getLocalBranches] Could not get local branches.");
        }

        return results;
    }

    /**
     * Builds one RemoteModel per configured remote, with its URLs and its remote-tracking
     * branches, for example origin with refs/remotes/origin/main. If listing branches fails for
     * one remote, that remote is still added with no branches. If reading the remote config fails,
     * the method returns what it built so far.
     */
    public List<RemoteModel> getRemoteItems() {
        logger.info("[getRemoteItems]");

        Repository repository = getRepository();
        List<RemoteModel> results = new ArrayList<>();
        if (repository == null) {
            return results;
        }

        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                return results;
            }

            for (RemoteConfig remoteConfig : RemoteConfig.getAllRemoteConfigs(repository.getConfig())) {
                List<String> uris = new ArrayList<>();
                List<BranchModel> branches = new ArrayList<>();

                for (URIish uri : remoteConfig.getURIs()) {
                    uris.add(uri.toString());
                }
                // Use try-with-resources to make sure Git is cleaned up properly.
                try (Git git = new Git(repository)) {
                    // REMOTE mode lists every remote-tracking ref, so only those under this
                    // remote's own refs/remotes/<name>/ are kept.
                    List<Ref> refs = git.branchList().setListMode(ListBranchCommand.ListMode.REMOTE).call();
                    for (Ref ref : refs) {
                        // The trailing slash keeps a remote named origin from also picking up refs
                        // of a remote named origin2.
                        if (ref.getName().startsWith(Constants.R_REMOTES + remoteConfig.getName() + "/")) {
                            branches.add(new BranchModel(ref.getName()));
                        }
                    }
                } catch (Exception exception) {
                    logger.error(exception, "[getRemoteItems] Could not get remote branches.");
                }

                results.add(new RemoteModel(remoteConfig.getName(), uris, branches));
            }
        } catch (Exception exception) {
            logger.error(exception, "[getRemoteItems] Could not get remote items.");
        }

        return results;
    }

    public Repository getRepository() {
        return repository;
    }

    /**
     * Delegates to shortenRefName. For example, refs/heads/main becomes main and
     * refs/remotes/origin/main becomes origin/main.
     */
    public String getShortBranchName(String branch) {
        return Repository.shortenRefName(branch);
    }

    /**
     * Before reporting, stages the removal of every tracked file that is gone from disk, then
     * reads status again. Each path is added once per status category it falls into, so one path
     * can appear twice; a file staged and then edited again is both Changed and Modified. Below
     * API 33 the list is empty, and a failure partway returns whatever was collected before it.
     */
    public List<GitFileModel> getStatus() {
        List<GitFileModel> results = new ArrayList<>();
        // Use try-with-resources to make sure Git is cleaned up properly.
        try (Git git = new Git(repository)) {
            logger.info("[getStatus]");

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                return results;
            }

            // Remove missing files from the index before reading the status.
            Status statusWorkaround = git.status().call();
            // Each missing path gets its own rm call. An exception in any of them skips the rest
            // and returns the still-empty list.
            for (String missingFile : statusWorkaround.getMissing()) {
                RmCommand remove = git.rm();
                remove.addFilepattern(missingFile);
                remove.call();
            }

            Status fullStatus = git.status().call();

            for (String file : fullStatus.getAdded()) {
                results.add(new GitFileModel(file, GitFileModel.Status.Added));
            }

            for (String file : fullStatus.getChanged()) {
                results.add(new GitFileModel(file, GitFileModel.Status.Changed));
            }

            for (String file : fullStatus.getConflicting()) {
                results.add(new GitFileModel(file, GitFileModel.Status.Conflicting));
            }

            for (String file : fullStatus.getIgnoredNotInIndex()) {
                results.add(new GitFileModel(file, GitFileModel.Status.IgnoreNotIndex));
            }

            for (String file : fullStatus.getMissing()) {
                results.add(new GitFileModel(file, GitFileModel.Status.Missing));
            }

            for (String file : fullStatus.getModified()) {
                results.add(new GitFileModel(file, GitFileModel.Status.Modified));
            }

            for (String file : fullStatus.getRemoved()) {
                results.add(new GitFileModel(file, GitFileModel.Status.Removed));
            }

            for (String file : fullStatus.getUntracked()) {
                results.add(new GitFileModel(file, GitFileModel.Status.Untracked));
            }

            // try to get ahead/behind info
            GitBranchInfo info = getBranchInfo();
            if (info != null && info.hasUpstream()) {
                logger.info("[getStatus] Ahead: " + info.getAhead() + ". Behind: " + info.getBehind());
            } else {
                logger.warn("[getStatus] Tracking not setup.");
            }
        } catch (Exception exception) {
            logger.error(exception, "[getStatus] Could not get status.");
        }

        return results;
    }

    /**
     * Creates a repository in dir, the folder given to setup. It does not replace the repository
     * field that setup built.
     */
    public GitStatus init() {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                return GitStatus.AndroidVersion;
            }

            // Only setup assigns dir, so this covers calls made before it.
            if (dir == null) {
                return GitStatus.Error;
            }

            // Use try-with-resources to make sure Git is cleaned up properly.
            try (Git git = Git.init().setDirectory(dir).call()) {
                logger.info("[init] Repository initialized at: " + git.getRepository().getDirectory());
            }
        } catch (Throwable throwable) {
            logger.error(throwable, "[init] Could not init git.");
            return GitStatus.Error;
        }

        return GitStatus.Ok;
    }

    /**
     * Stages the file at path. Adding a conflicted file replaces its conflict entries in the index
     * with the edited content, which git treats as resolved. Failures are only logged.
     */
    public void markAsResolved(String path) {
        // Use try-with-resources to make sure Git is cleaned up properly.
        try (Git git = new Git(repository)) {
            logger.info("[markAsResolved]");
            // Stage the resolved file
            git.add().addFilepattern(path).call();
        } catch (Exception exception) {
            logger.error(exception, "[markAsResolved] Could not mark as resolved.");
        }
    }

    /**
     * object is any revision string that resolve understands, for example origin/main or a commit
     * id. FF mode fast-forwards when it can and otherwise creates a merge commit.
     */
    public GitStatus merge(String object) {
        // The status starts as Error, so only a successful merge status yields Ok and a
        // conflicting one Conflict.
        GitStatus status = GitStatus.Error;
        // Use try-with-resources to make sure Git is cleaned up properly.
        try (Git git = new Git(repository)) {
            logger.info("[merge]");
            MergeResult result = git.merge().include(git.getRepository().resolve(object))
                    .setFastForward(MergeCommand.FastForwardMode.FF)
                    .call();

            // Successful outcomes include fast-forward, a completed merge and already up to date.
            if (result.getMergeStatus().isSuccessful()) {
                logger.info("[merge] Merge successful.");
                status = GitStatus.Ok;
            } else {
                // Handle conflicts
                status = GitStatus.Error;
                if (result.getMergeStatus().equals(MergeResult.MergeStatus.CONFLICTING)) {
                    logger.warn("[merge] Merge conflicts detected.");
                    status = GitStatus.Conflict;
                } else {
                    // Other failing statuses, for example FAILED, keep the Error value set above.
                    logger.warn("[merge] Merge failed: " + result.getMergeStatus() + ".");
                }
            }
        } catch (Exception exception) {
            status = GitStatus.Error;
            logger.error(exception, "[merge] Could not merge.");
        }

        return status;
    }

    /**
     * Pulls the current branch from its configured upstream and reports how many commits arrived
     * by comparing HEAD before and after. For example, HEAD moving from A to C two commits later
     * reports 2. A checkout conflict or wrong repository state becomes Conflict, and transport
     * failures go through extractStatus.
     */
    public GitResult pull(GitCredentials credentials) {
        GitResult result = new GitResult(GitStatus.Ok);
        // Use try-with-resources to make sure Git is cleaned up properly.
        try (Git git = new Git(repository)) {
            logger.info("[pull]");
            PullCommand command = git.pull();
            if (credentials != null) {
                command.setCredentialsProvider(new UsernamePasswordCredentialsProvider(credentials.getUsername(), credentials.getPassword()));
            }

            // Resolved before call, because the pull moves HEAD and the old position would
            // otherwise be lost.
            ObjectId oldHead = git.getRepository().resolve("HEAD");
            command.call();
            ObjectId newHead = git.getRepository().resolve("HEAD");
            // The count comes after a pull that already succeeded, so a failed count still reports
            // Ok, with 0 commits.
            int count = countCommitsBetween(git.getRepository(), oldHead, newHead);
            logger.info("[pull] Pulled commits: " + count + ".");
            result = new GitResult(GitStatus.Ok, count);
        } catch (WrongRepositoryStateException exception) {
            logger.error(exception, "[push] Could not pull. Wrong state.");
            result = new GitResult(GitStatus.Conflict);
        } catch (CheckoutConflictException exception) {
            logger.error(exception, "[push] Could not pull. Checkout conflict.");
            result = new GitResult(GitStatus.Conflict);
        } catch (TransportException exception) {
            return new GitResult(extractStatus(exception));
        }  catch (Exception exception) {
            // Only the direct cause is checked, one level down. A match is reported as Conflict,
            // not Error.
            if (exception.getCause() instanceof FileNotFoundException) {
                logger.error(exception, "[pull] Could not pull: File not found. Assume: EACCES (Permission denied).");
                return new GitResult(GitStatus.Conflict);
            }

            result = new GitResult(GitStatus.Error);
            logger.error(exception, "[pull] Could not pull.");
        }

        return result;
    }

    /**
     * Pushes using the push command's defaults. It reports Conflict if any ref update in any push
     * result was rejected as non-fast-forward, meaning the remote has commits that must be pulled
     * and merged first.
     */
    public GitResult push(GitCredentials credentials) {
        boolean conflict = false;
        GitResult result = new GitResult(GitStatus.Ok);
        // Use try-with-resources to make sure Git is cleaned up properly.
        try (Git git = new Git(repository)) {
            logger.info("[push]");
            PushCommand command = git.push();
            if (credentials != null) {
                command.setCredentialsProvider(new UsernamePasswordCredentialsProvider(credentials.getUsername(), credentials.getPassword()));
            }

            Iterable<PushResult> resultIterable = command.call();
            // Every update is checked before returning, so one rejection among several refs is
            // enough for Conflict.
            for (PushResult pushResult : resultIterable) {
                for (RemoteRefUpdate update : pushResult.getRemoteUpdates()) {
                    if (update.getStatus() == RemoteRefUpdate.Status.REJECTED_NONFASTFORWARD) {
                        logger.warn("[push] Rejected push due to non-fast-forward. Resolve conflicts and try again.");
                        conflict = true;
                    }
                }
            }

            if (conflict) {
                return new GitResult(GitStatus.Conflict);
            }

            logger.info("[push] Pushed commit.");
        } catch (TransportException exception) {
            return new GitResult(extractStatus(exception));
        } catch (Exception exception) {
            result = new GitResult(GitStatus.Error);
            logger.error(exception, "[push] Could not push.");
        }

        return result;
    }

    /**
     * Deletes the named branch with force, so unmerged commits do not block it. Failures, such as
     * trying to delete the checked-out branch, are only logged.
     */
    public void removeLocalBranch(String branch) {
        // Use try-with-resources to make sure Git is cleaned up properly.
        try (Git git = new Git(repository);) {
            logger.info("[removeLocalBranch]");
            git.branchDelete().setForce(true).setBranchNames(branch).call();
        } catch (Exception exception) {
            logger.error(exception, "[removeLocalBranch] Could not remove local branch.");
        }
    }

    /**
     * Collects the remote's tracking branches before removing its config, because afterwards
     * getRemoteItems no longer lists that remote. Each collected ref, for example
     * refs/remotes/origin/main, is then deleted by full name. A failure at any step is logged and
     * skips the remaining deletions.
     */
    public void removeRemote(String remote) {
        // Use try-with-resources to make sure Git is cleaned up properly.
        try (Git git = new Git(repository)) {
            logger.info("[removeRemote]");

            List<RemoteModel> results = getRemoteItems();
            git.remoteRemove().setRemoteName(remote).call();

            for (RemoteModel result : results) {
                if (result.getName().equals(remote)) {
                    for (BranchModel branch : result.getBranches()) {
                        git.branchDelete().setForce(true).setBranchNames(branch.getName()).call();
                    }
                }
            }
        } catch (Exception exception) {
            logger.error(exception, "[removeRemote] Could not remove remote.");
        }
    }

    /**
     * Stores dir and opens its repository. Instance methods that use the repository field depend
     * on it having run. When a repository is built, core.autocrlf is set to true and core.eol to
     * lf on its config in memory; setup itself does not save that config.
     */
    public void setup(File dir) {
        logger.info("[setup]");
        this.dir = dir;
        this.repository = setupRepository();

        if (this.repository != null) {
            // Normalize line endings
            this.repository.getConfig().setBoolean(ConfigConstants.CONFIG_CORE_SECTION,
                    null, ConfigConstants.CONFIG_KEY_AUTOCRLF, true);
            this.repository.getConfig().setString(ConfigConstants.CONFIG_CORE_SECTION,
                    null, ConfigConstants.CONFIG_KEY_EOL, "lf");
        }
    }

    /**
     * Runs getStatus, which also stages removals of missing files, then adds each reported path
     * except conflicting ones, with one add call per entry. A path listed in several categories is
     * added once per listing. A failure ends the loop and is only logged.
     */
    public void stageAllChangesConflict() {
        // Use try-with-resources to make sure Git is cleaned up properly.
        try (Git git = new Git(repository);) {
            logger.info("[stageAllChangesConflict]");

            for (GitFileModel status : getStatus()) {
                if (status.getStatus() == GitFileModel.Status.Conflicting) {
                    // Exclude files with conflict status.
                    continue;
                }

                git.add().addFilepattern(status.getName()).call();
            }
        } catch (Exception exception) {
            logger.error(exception, "[stageAllChangesConflict] Could not stage all changes.");
        }
    }

    /**
     * Reverts one file to its HEAD version in two steps. reset puts the path's index entry back to
     * HEAD, then checkout with addPath copies that entry onto the working tree, discarding local
     * edits. The order matters, because checking out first would restore the staged version
     * instead of HEAD's.
     */
    public void undo(String filePath) {
        // Use try-with-resources to make sure Git is cleaned up properly.
        try (Git git = new Git(repository)) {
            logger.info("[undo]");
            // Unstage the file
            git.reset().setRef("HEAD").addPath(filePath).call();

            // Restore the file from HEAD
            git.checkout().addPath(filePath).call();

        } catch (Exception exception) {
            logger.error(exception, "[undo] Could not undo.");
        }
    }
}
