/*
 * Shows the Git state of the current project's local working folder and lets the user init,
 * commit, pull, push, fetch, check out, merge, and manage branches and remotes. onResume points
 * the Git service at the project's folder under the app dir and calls updateStatus. updateStatus
 * hides every section and, when a repository exists, wires its buttons and calls update. update
 * shows a wait indicator, reads the repository on a single worker thread, then fills the current
 * branch, ahead/behind counts, changes, remotes and local branches on the UI thread. Pull, push,
 * checkout and merge run on that same worker and end by calling update, as does a local "update"
 * broadcast.
 */
package dorberix.anoclite.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import dorberix.anoclite.AnocApplication;
import dorberix.anoclite.R;
import dorberix.anoclite.activity.asynctask.action.local.LocalProjectManager;
import dorberix.anoclite.activity.dialog.DialogGenericTextOk;
import dorberix.anoclite.activity.dialog.DialogGitAddBranch;
import dorberix.anoclite.activity.dialog.DialogGitAddRemote;
import dorberix.anoclite.activity.dialog.DialogGitCommit;
import dorberix.anoclite.activity.dialog.DialogGitDiff;
import dorberix.anoclite.activity.dialog.DialogGitMerge;
import dorberix.anoclite.activity.dialog.DialogGitRemoveBranch;
import dorberix.anoclite.activity.dialog.DialogGitRemoveRemote;
import dorberix.anoclite.activity.dialog.DialogGitTrackBranch;
import dorberix.anoclite.activity.dialog.DialogGitUndo;
import dorberix.anoclite.backend.task.DataHolder;
import dorberix.anoclite.domain.BranchModel;
import dorberix.anoclite.domain.GitFileModel;
import dorberix.anoclite.domain.ProjectBase;
import dorberix.anoclite.domain.RemoteModel;
import dorberix.anoclite.service.GitAction;
import dorberix.anoclite.service.GitBranchInfo;
import dorberix.anoclite.service.GitResult;
import dorberix.anoclite.service.GitService;
import dorberix.anoclite.service.GitStatus;
import dorberix.anoclite.service.GitUtility;
import dorberix.anoclite.utility.AppFile;
import dorberix.anoclite.utility.Constant;
import dorberix.anoclite.utility.Injector;
import dorberix.anoclite.utility.ThemeUtility;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

/**
 * Every section is rebuilt from fresh service reads on each refresh, so no Git state is cached in
 * fields here beyond what the views show.
 */
public class GitActivity extends BaseActivity {

	/**
	 * Tag stored on each branch row's "more" button so onCreateContextMenu knows which menu to
	 * build. isLocal is true for local branch rows, which get checkout, merge and remove entries.
	 * It is false for remote branch rows without a same-named local branch, which get only
	 * checkout.
	 */
	private class MoreInfo {
		public final String currentBranchName;
		public final String shortBranchName;
		public final boolean isLocal;

		public MoreInfo(final String currentBranchName, final String shortBranchName,
						   final boolean isLocal) {
			this.currentBranchName = currentBranchName;
			this.shortBranchName = shortBranchName;
			this.isLocal = isLocal;
		}
	}

	/**
	 * The single thread runs every queued Git task one at a time in submission order, so a refresh
	 * queued by update always runs after the pull, push, checkout or merge that requested it. It
	 * is shut down in onDestroy, and update checks isShutdown before queueing.
	 */
	private final ExecutorService executorService = Executors.newSingleThreadExecutor();

	private static final ILogger logger = LogManager.getLogger();

	/**
	 * Read from the DataHolder on every call instead of being cached, so it reflects whatever
	 * project is currently held; it may be null and every caller checks for that.
	 */
	private ProjectBase getProject() {
		final DataHolder dataHolder = Injector.inject(DataHolder.class);
		return dataHolder.getProject();
	}

	/**
	 * Registered in onCreate, which must happen before the activity starts. Its callback reruns
	 * updateStatus whatever result the settings screen returns.
	 */
	private ActivityResultLauncher activityLauncher;

	/**
	 * Rebuilds the change list from the given file models. An empty list shows the "no changes"
	 * text and hides the diff button. A file in Conflicting state gets a merge button in place of
	 * the undo button.
	 */
	private void setChanges(final List<GitFileModel> items) {
		final LinearLayout layout = findViewById(R.id.llChanges);
		final TextView noChangesText = findViewById(R.id.tvNoChanges);
		if (items.size() > 0) {
			layout.setVisibility(View.VISIBLE);
			noChangesText.setVisibility(View.GONE);
		} else {
			layout.setVisibility(View.GONE);
			noChangesText.setVisibility(View.VISIBLE);
		}
		// Called on every refresh, so old rows must be cleared or each refresh would append a
		// second copy of the list.
		layout.removeAllViews();

		// updateStatus makes the diff button visible whenever a repository exists; this overrides
		// it after each refresh so the button only shows when there is something to diff.
		if (items.size() == 0) {
			findViewById(R.id.btnDiff).setVisibility(View.GONE);
		}
		else {
			findViewById(R.id.btnDiff).setVisibility(View.VISIBLE);
		}

		for (final GitFileModel gfm : items) {
			final View view = LayoutInflater.from(this)
					.inflate(R.layout.list_item_git_staged_changes, layout, false);
			final TextView nameText = view.findViewById(R.id.tvName);
			final TextView statusText = view.findViewById(R.id.tvStatus);
			final Button mergeButton = view.findViewById(R.id.btnMerge);
			final ImageView undoButton = view.findViewById(R.id.btnUndo);
			nameText.setText(gfm.getName());
			statusText.setText(gfm.getStatus().name());
			// Hidden first so that only rows in Conflicting state end up showing it.
			mergeButton.setVisibility(View.GONE);
			if (gfm.getStatus() == GitFileModel.Status.Conflicting) {
				undoButton.setVisibility(View.GONE);
				mergeButton.setVisibility(View.VISIBLE);
				mergeButton.setOnClickListener(view2 -> {
					// The project is looked up when the button is clicked, not when the row is
					// built; if none is held at that moment no dialog opens.
					final ProjectBase project = getProject();
					if (project == null) {
						return;
					}
					final DialogGitMerge dialog = new DialogGitMerge();
					final Bundle args = new Bundle();
					args.putString("file", gfm.getName());
					args.putString("project", project.getName());
					dialog.setArguments(args);
					dialog.show(getSupportFragmentManager(), "dialogGitMerge");
				});
			}
			// The undo dialog receives only the file name, under the key "file-name", while the
			// merge dialog above uses the keys "file" and "project".
			undoButton.setOnClickListener(view2 -> {
				final DialogGitUndo dialog = new DialogGitUndo();
				final Bundle args = new Bundle();
				args.putString("file-name", gfm.getName());
				dialog.setArguments(args);
				dialog.show(getSupportFragmentManager(), "dialogGitUndo");
			});
			layout.addView(view);
		}
	}

	/**
	 * Builds one row per local branch. The track button appears only on the checked-out branch and
	 * only when it has no upstream. The "more" menu appears on every branch except the checked-out
	 * one. remoteItems is used to find a matching remote branch to track.
	 */
	private void setLocalBranches(final List<BranchModel> items,
								  final List<RemoteModel> remoteItems) {
		final TextView noBranchesText = findViewById(R.id.tvNoLocalBranches);
		final LinearLayout layout = findViewById(R.id.llLocalBranches);
		if (items.size() > 0) {
			layout.setVisibility(View.VISIBLE);
			noBranchesText.setVisibility(View.GONE);
		} else {
			layout.setVisibility(View.GONE);
			noBranchesText.setVisibility(View.VISIBLE);
		}
		layout.removeAllViews();

		// Looked up once per call and shared by every row's listeners.
		final GitService gitService = Injector.inject(GitService.class);
		for (final BranchModel bm : items) {
			final View view = LayoutInflater.from(this)
					.inflate(R.layout.list_item_git_branch, layout, false);
			final TextView nameText = view.findViewById(R.id.tvName);
			final Button trackButton = view.findViewById(R.id.btnTrack);
			final ImageView moreButton = view.findViewById(R.id.btnMore);
			final String shortBranchName = gitService.getShortBranchName(bm.getName());
			nameText.setText(shortBranchName);
			// The no-argument call describes the checked-out branch, while bi describes this row's
			// branch. Both are queried for every row on the UI thread.
			final GitBranchInfo branchInfo = gitService.getBranchInfo();
			final GitBranchInfo bi = gitService.getBranchInfo(shortBranchName);
			// Both conditions together mean the row is the current branch and has no upstream. A
			// branch the service cannot describe (bi null) gets no track button.
			if (bi != null && !bi.hasUpstream()) {
				if (branchInfo != null && branchInfo.getBranchName().equals(shortBranchName)) {
					trackButton.setVisibility(View.VISIBLE);
					trackButton.setOnClickListener((view2) -> {
						// Searching the remotes runs on the worker, so it waits behind any Git
						// task still queued. The dialog is then shown back on the UI thread.
						executorService.execute(() -> {
							String remote = null;
							boolean found = false;
							// A remote branch matches when its short name is "origin/" plus the
							// local short name. For example, local "feature" matches
							// "origin/feature", and the remote branch's full name is what the
							// dialog receives. The break only leaves the inner loop, so the
							// remaining remotes are still scanned.
							for (final RemoteModel remoteModel : remoteItems) {
								for (final BranchModel remoteBranch : remoteModel.getBranches()) {
									final String remoteShortBranchName = gitService.getShortBranchName (remoteBranch.getName());
									if (("origin/" + shortBranchName).equals(remoteShortBranchName)) {
										remote = remoteBranch.getName();
										found = true;
										break;
									}
								}
							}

							if (found) {
								final DialogGitTrackBranch dialog = new DialogGitTrackBranch();
								final Bundle args = new Bundle();
								args.putString("local-branch", bm.getName());
								args.putString("remote-branch", remote);
								dialog.setArguments(args);
								runOnUiThread(() -> dialog.show(getSupportFragmentManager(), "dialogGitTrackBranch"));
							}
							else {
								// showGenericDialog posts the show to the UI thread, so it can be
								// called directly from this worker task.
								showGenericDialog(getString(R.string.git_error_no_remote_upstream_branch_failed),
										getString(R.string.git_error_no_remote_upstream_branch,
												shortBranchName));

							}
						});
					});
				}
			}
			// The checked-out branch gets no menu, since switching to it or merging it into itself
			// has no effect. When there is no current branch (branchInfo null), no local row gets
			// a menu.
			if (branchInfo != null && !branchInfo.getBranchName().equals(shortBranchName)) {
				final String currentBranchName =
						gitService.getShortBranchName(branchInfo.getBranchName());
				// The current branch name is shortened here so the merge menu label shows short
				// names on both sides.
				moreButton.setTag(new MoreInfo(currentBranchName, shortBranchName, true));
				// A plain click opens the menu. registerForContextMenu below is needed so that
				// openContextMenu builds it through onCreateContextMenu.
				moreButton.setOnClickListener(v -> openContextMenu(moreButton));
				moreButton.setVisibility(View.VISIBLE);
				registerForContextMenu(moreButton);
			}
			layout.addView(view);
		}
	}

	/**
	 * Builds one block per remote with a nested row for each of its branches. A remote branch
	 * whose short name, with any "origin/" prefix removed, equals a local branch's short name gets
	 * no menu. Every other remote branch row gets a checkout-only menu.
	 */
	private void setRemotes(final List<RemoteModel> items,
							final List<BranchModel> localItems) {
		final LinearLayout root = findViewById(R.id.llRemotes);
		final LinearLayout rootRemotesActions = findViewById(R.id.llRemotesActions);
		final TextView noRemotesTxt = findViewById(R.id.tvNoRemotes);
		// A single button from the activity layout, not one per remote row.
		final Button removeButton = findViewById(R.id.btnRemove);

		if (items.size() > 0) {
			root.setVisibility(View.VISIBLE);
			rootRemotesActions.setVisibility(View.VISIBLE);
			noRemotesTxt.setVisibility(View.GONE);

		} else {
			root.setVisibility(View.GONE);
			rootRemotesActions.setVisibility(View.GONE);
			noRemotesTxt.setVisibility(View.VISIBLE);
		}
		root.removeAllViews();

		for (final RemoteModel r : items) {
			final View remoteView = LayoutInflater.from(this).
					inflate(R.layout.list_item_git_remote, root, false);

			// The listener is replaced on every pass of the loop, so the dialog always receives
			// the name of the last remote in the list.
			removeButton.setOnClickListener((view2) -> {
				final DialogGitRemoveRemote dialog = new DialogGitRemoveRemote();
				final Bundle args = new Bundle();
				args.putString("remote-name", r.getName());
				dialog.setArguments(args);
				dialog.show(getSupportFragmentManager(), "dialogGitRemoveRemote");
			});

			final LinearLayout layoutBranch = remoteView.findViewById(R.id.llBranch);
			final GitService gitService = Injector.inject(GitService.class);

			for (final BranchModel bm : r.getBranches()) {
				final View view = LayoutInflater.from(this)
						.inflate(R.layout.list_item_git_branch, layoutBranch, false);
				final TextView nameText = view.findViewById(R.id.tvName);
				final ImageView moreButton = view.findViewById(R.id.btnMore);
				String remoteBranchName = gitService.getShortBranchName(bm.getName());
				// Strips the 7-character "origin/" prefix, so "origin/main" becomes "main" for
				// display and matching. A name that does not start with "origin/" stays as it is.
				if (remoteBranchName.startsWith("origin/")) {
					remoteBranchName = remoteBranchName.substring(7);
				}
				nameText.setText(remoteBranchName);

				// check if a local branch with the same name already exists
				boolean found = false;
				// Compares against the short names of the local branches. A match means a local
				// branch with this name already exists, so no checkout menu is offered for this
				// row.
				for (final BranchModel lbm : localItems) {
					final String localBranchName = gitService.getShortBranchName(lbm.getName());
					if (localBranchName.equals(remoteBranchName)) {
						found = true;
						break;
					}
				}

				// Queried again for each remote branch row.
				final GitBranchInfo branchInfo = gitService.getBranchInfo();
				// There may be no current branch.
				final String currentBranchName = branchInfo != null
						? gitService.getShortBranchName(branchInfo.getBranchName())
						: "";

				// isLocal false makes onCreateContextMenu offer checkout only, and
				// onContextItemSelected pass false to checkout.
				if (!found) {
					moreButton.setTag(new MoreInfo(currentBranchName, remoteBranchName,
							false));
					moreButton.setOnClickListener(v -> openContextMenu(moreButton));
					moreButton.setVisibility(View.VISIBLE);
					registerForContextMenu(moreButton);
				}

				layoutBranch.addView(view);
			}

			root.addView(remoteView);
		}
	}

	/**
	 * Safe to call from the worker thread because the dialog is shown on the UI thread.
	 */
	private void showGenericDialog(final String title, final String desc) {
		// The dialog and its "title" and "message" arguments are built on the calling thread; only
		// showing it is posted to the UI thread.
		final DialogGenericTextOk dialog = new DialogGenericTextOk();
		final Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", desc);
		dialog.setArguments(args);
		runOnUiThread(() -> dialog.show(getSupportFragmentManager(), "DialogGenericTextOk"));
	}

	/**
	 * Posts the toast to the UI thread and uses the application context, so worker tasks can call
	 * it directly.
	 */
	private void showNotification(final String msg) {
		runOnUiThread(
				() -> Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show());
	}

	/**
	 * Opens the settings screen for the held project by name. When that screen returns, the
	 * activityLauncher callback reruns updateStatus. Nothing happens when no project is held.
	 */
	private void showSettings() {
		final ProjectBase project = getProject();
		if(project == null) {
			return;
		}

		final Intent intent = new Intent(getApplicationContext(), GitSettingsActivity.class);
		intent.putExtra("project", project.getName());
		activityLauncher.launch(intent);
	}

	/**
	 * Resets the screen to its base layout: every section is hidden first, then only the parts
	 * that apply are revealed. Without a repository, only the init text and button show. With one,
	 * the static controls are shown and wired, and update(StageAllChanges) fills the branch,
	 * changes, remote and branch lists asynchronously.
	 */
	private void updateStatus() {
		findViewById(R.id.tvInitDesc).setVisibility(View.GONE);
		findViewById(R.id.btnInit).setVisibility(View.GONE);

		findViewById(R.id.tvCurrentBranch).setVisibility(View.GONE);
		findViewById(R.id.llBehindAhead).setVisibility(View.GONE);
		findViewById(R.id.btnCommit).setVisibility(View.GONE);
		findViewById(R.id.btnPush).setVisibility(View.GONE);
		findViewById(R.id.btnPull).setVisibility(View.GONE);

		findViewById(R.id.tvChanges).setVisibility(View.GONE);
		findViewById(R.id.btnDiff).setVisibility(View.GONE);
		findViewById(R.id.tvNoChanges).setVisibility(View.GONE);
		findViewById(R.id.llChanges).setVisibility(View.GONE);

		findViewById(R.id.tvLocalBranches).setVisibility(View.GONE);
		findViewById(R.id.tvNoLocalBranches).setVisibility(View.GONE);
		findViewById(R.id.llLocalBranches).setVisibility(View.GONE);

		findViewById(R.id.tvRemotes).setVisibility(View.GONE);
		findViewById(R.id.tvNoRemotes).setVisibility(View.GONE);
		findViewById(R.id.llRemotes).setVisibility(View.GONE);
		final Button addRemoteButton = findViewById(R.id.btnAddRemote);
		addRemoteButton.setVisibility(View.GONE);
		final CheckBox pruneCheckBox = findViewById(R.id.cbPrune);
		pruneCheckBox.setVisibility(View.GONE);
		final Button fetchButton = findViewById(R.id.btnFetch);
		fetchButton.setVisibility(View.GONE);
		final Button removeButton = findViewById(R.id.btnRemove);
		removeButton.setVisibility(View.GONE);
		final Button addBranchButton = findViewById(R.id.btnAddBranch);
		addBranchButton.setVisibility(View.GONE);

		final GitService gitService = Injector.inject(GitService.class);
		// Push, pull, commit and the current branch stay hidden here; update reveals them once it
		// knows the branch state.
		if (gitService.exists()) {
			logger.info("[updateStatus] Git already exists.");
			findViewById(R.id.tvChanges).setVisibility(View.VISIBLE);
			findViewById(R.id.btnDiff).setVisibility(View.VISIBLE);
			findViewById(R.id.btnDiff).setOnClickListener((v -> {
				final DialogGitDiff dialog = new DialogGitDiff();
				dialog.show(getSupportFragmentManager(), "dialogGitDiff");
			}));

			findViewById(R.id.tvLocalBranches).setVisibility(View.VISIBLE);

			findViewById(R.id.tvRemotes).setVisibility(View.VISIBLE);
			addRemoteButton.setVisibility(View.VISIBLE);
			addRemoteButton.setOnClickListener((view) -> {
				final DialogGitAddRemote dialog = new DialogGitAddRemote();
				dialog.show(getSupportFragmentManager(), "dialogGitRemotes");
			});
			fetchButton.setVisibility(View.VISIBLE);
			pruneCheckBox.setVisibility(View.VISIBLE);
			removeButton.setVisibility(View.VISIBLE);

			fetchButton.setOnClickListener((v -> {
				// The prune checkbox is read at click time, so its state when fetch is pressed
				// decides between the two fetch actions.
				update(pruneCheckBox.isChecked() ? GitAction.DoFetchAndPrune : GitAction.DoFetch);
			}));

			addBranchButton.setVisibility(View.VISIBLE);
			addBranchButton.setOnClickListener((v -> {
				final DialogGitAddBranch dialog = new DialogGitAddBranch();
				dialog.show(getSupportFragmentManager(), "dialogGitAddBranch");
			}));

			// StageAllChanges makes the worker call stageAllChangesConflict before reading the
			// status, so the refresh includes that staging.
			update(GitAction.StageAllChanges);
		} else {
			findViewById(R.id.tvInitDesc).setVisibility(View.VISIBLE);
			findViewById(R.id.btnInit).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Before leaving, reloads the held project from local storage so changes made through Git are
	 * reflected, stores it back in the DataHolder, and sets RESULT_CODE_GIT. A null project is
	 * stored as null and still sets the result. If fillProject throws, setProject and setResult
	 * are skipped and the project held before stays in place.
	 */
	@Override
	public void onBackPressed() {
		final LocalProjectManager lpm = Injector.inject(LocalProjectManager.class);
		final DataHolder dataHolder = Injector.inject(DataHolder.class);
		try {
			final ProjectBase project = getProject();
			if (project != null) {
				lpm.fillProject(project);
			}
			dataHolder.setProject(project);

			// Set result when we filled the proper project.
			final Intent returnIntent = new Intent();
			setResult(Constant.RESULT_CODE_GIT, returnIntent);

		} catch (final Exception e) {
			logger.warn("Could not fill project. Fallback to existing one.");
		}

		super.onBackPressed();
	}

	/**
	 * The branch name and locality come from the intent that onCreateContextMenu attached to each
	 * item. Item ids are 1 for checkout, 2 for merge and 3 for remove. true is returned for every
	 * item, including ids not handled here.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		final GitService gitService = Injector.inject(GitService.class);
		final Intent intent = menuItem.getIntent();
		final String shortBranchName = intent.getStringExtra("short-branch-name");
		final boolean isLocal = intent.getBooleanExtra("is-local", false);

		if (menuItem.getItemId() == 1) {
			executorService.execute(() -> {
				// Runs on the worker after any earlier Git task. The update call made from here
				// queues its refresh behind this task, so the list reflects the checkout.
				final GitStatus status = gitService.checkout(shortBranchName, isLocal);
				final String messageStr =
						status == GitStatus.Ok ? getString(R.string.git_checkout_success)
								: (status == GitStatus.Conflict
								? getString(R.string.git_checkout_conflict)
								: getString(R.string.git_checkout_error));
				showNotification(messageStr);
				this.update(GitAction.Default);
			});
		}

		if (menuItem.getItemId() == 2) {
			// Like checkout, the merge is queued on the executor behind any running Git work.
			executorService.execute(() -> {
				final GitStatus status = gitService.merge(shortBranchName);
				final String messageStr = status == GitStatus.Ok ? this.getString(R.string.git_merge_success)
						: (status == GitStatus.Conflict
						? this.getString(R.string.git_merge_conflict)
						: getString(R.string.git_merge_error));
				showNotification(messageStr);
				this.update(GitAction.Default);
			});
		}

		// Removal only opens a confirmation dialog, so it stays on the UI thread and is not
		// queued.
		if (menuItem.getItemId() == 3) {
			final DialogGitRemoveBranch dialog = new DialogGitRemoveBranch();
			final Bundle args = new Bundle();
			args.putString("branch", shortBranchName);
			dialog.setArguments(args);
			dialog.show(getSupportFragmentManager(), "dialogGitRemoveBranch");
		}

		return true;
	}

	/**
	 * Only wires the screen; the repository is not opened here, because onResume sets the working
	 * folder before the first refresh.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_git);

		// registerForActivityResult must be called before the activity reaches the started state,
		// which is why it happens here.
		activityLauncher = registerForActivityResult(
				new ActivityResultContracts.StartActivityForResult(),
				result -> {
					updateStatus();
				});

		final ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setDisplayShowHomeEnabled(true);
		}

		final Button initButton = findViewById(R.id.btnInit);
		// Init runs directly on the UI thread, not on the worker. On success the whole screen is
		// reset through updateStatus; AndroidVersion gets its own message and any other status
		// gets a general one.
		initButton.setOnClickListener((view) -> {
			final GitService gitService = Injector.inject(GitService.class);
			final GitStatus status = gitService.init();
			if (status == GitStatus.Ok) {
				updateStatus();
			} else {
				final String messageStr =
						status == GitStatus.AndroidVersion ?
								getString(R.string.git_init_android_version)
								: getString(R.string.git_init_error);
				showNotification(messageStr);
			}
		});

		final Button commitButton = findViewById(R.id.btnCommit);
		commitButton.setOnClickListener((view) -> {
			final DialogGitCommit dialog = new DialogGitCommit();
			dialog.show(getSupportFragmentManager(), "dialogGitCommit");
		});

		final Button pullButton = findViewById(R.id.btnPull);
		pullButton.setOnClickListener((view) -> {
			// The wait indicator, pull and result handling all run inside one worker task, so a
			// pull cannot overlap another queued Git task. On Ok, the pulled count goes into the
			// toast and a refresh is queued. Conflict, InvalidCredentials and every other status
			// each map to their own error description.
			executorService.execute(() -> {

				runOnUiThread(() -> showWait(R.string.git_please_wait));
				final GitService gitService = Injector.inject(GitService.class);
				final GitResult gitResult =
						gitService.pull(GitUtility.getCredentials(getApplicationContext()));
				runOnUiThread(this::dismissWait);

				if (gitResult.getGitStatus() == GitStatus.Ok) {
					final String message = getString(R.string.git_msg_pull_count,
							gitResult.getCount());
					showNotification(message);
					update(GitAction.Default);
				} else {
					final String titleError = getString(R.string.git_error_pull_failed);
					final String descError;
					if (gitResult.getGitStatus() == GitStatus.Conflict) {
						descError = getString(R.string.git_error_pull_checkout_conflict);
					} else if (gitResult.getGitStatus() == GitStatus.InvalidCredentials) {
						descError = getString(R.string.git_error_invalid_credentials);
					} else {
						descError = getString(R.string.git_error_general);
					}
					showGenericDialog(titleError, descError);
				}
			});
		});

		final Button pushButton = findViewById(R.id.btnPush);
		pushButton.setOnClickListener((view) -> {
			executorService.execute(() -> {
				runOnUiThread(() -> showWait(R.string.git_please_wait));
				final GitService gitService = Injector.inject(GitService.class);
				final GitResult gitResult =
						gitService.push(GitUtility.getCredentials(getApplicationContext()));
				runOnUiThread(this::dismissWait);
				if (gitResult.getGitStatus() == GitStatus.Ok) {
					// Unlike pull, the push success message is built without a count argument.
					final String message = getString(R.string.git_msg_push_count);
					showNotification(message);
					update(GitAction.Default);
				} else {
					final String titleError = getString(R.string.git_error_push_failed);
					final String descError;
					if (gitResult.getGitStatus() == GitStatus.Conflict) {
						descError = getString(R.string.git_error_push_conflict);
					} else if (gitResult.getGitStatus() == GitStatus.InvalidCredentials) {
						descError = getString(R.string.git_error_invalid_credentials);
					} else {
						descError = getString(R.string.git_error_general);
					}
					showGenericDialog(titleError, descError);
				}
			});
		});
	}

	/**
	 * Only "more" buttons registered in setLocalBranches or setRemotes reach this method, and each
	 * carries a MoreInfo tag. Local rows get items 1 to 3, remote rows only item 1. Each item
	 * carries an intent with the short name and locality, which onContextItemSelected reads back.
	 */
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View view,
									final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		final MoreInfo moreInfo = (MoreInfo) view.getTag();

		if (moreInfo.isLocal) {
			final MenuItem itemCheckout = menu.add(0, 1, 1, R.string.git_switch_menu);
			// The merge label names both branches, for example merging "feature" into current
			// "main".
			final MenuItem itemMerge = menu.add(0, 2, 2,
					getString(R.string.git_merge_into_current_menu,
							moreInfo.shortBranchName, moreInfo.currentBranchName));
			final MenuItem itemRemove = menu.add(0, 3, 3, R.string.git_remove_branch_menu);

			final Intent intent = new Intent();
			intent.putExtra("short-branch-name", moreInfo.shortBranchName);
			intent.putExtra("is-local", moreInfo.isLocal);

			itemCheckout.setIntent(intent);
			itemMerge.setIntent(intent);
			itemRemove.setIntent(intent);
		} else {
			final MenuItem itemCheckout = menu.add(0, 1, 1, R.string.git_switch_menu);

			final Intent intent = new Intent();
			intent.putExtra("short-branch-name", moreInfo.shortBranchName);
			intent.putExtra("is-local", moreInfo.isLocal);

			itemCheckout.setIntent(intent);
		}
	}

	/**
	 * Keeps the menu in the inherited menu field. It picks the light or dark menu resource from
	 * the saved theme preference, then calls the inherited initSpinner.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		this.menu = menu;
		final int theme = ThemeUtility
				.getAppTheme(PreferenceManager.getDefaultSharedPreferences(this));

		getMenuInflater().inflate(
				(theme == R.style.AppThemeLight) ? R.menu.menu_git_theme_light : R.menu.menu_git_theme_dark,
				menu);

		this.initSpinner();
		return true;
	}

	/**
	 * The up button goes through onBackPressed, so it also refreshes the held project and sets the
	 * result.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int id = item.getItemId();
		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}
		if (id == R.id.menuItemGitSettings) {
			showSettings();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Points the Git service at the project's folder on every resume, so returning from another
	 * screen always rereads the repository. The activity finishes when the app dir, the held
	 * project or the working folder is missing. Exceptions from updateStatus are logged instead of
	 * ending the activity.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Git files are stored in the app dir (local folder)
		final File appDir = AppFile.getAppDir(AnocApplication.getAppContext());
		if (appDir == null) {
			logger.warn("App dir doesn't exist. Do nothing.");
			finish();
			return;
		}

		final ProjectBase project = getProject();
		if (project == null) {
			logger.warn("Project not set. Do nothing.");
			finish();
			return;
		}

		// For a project named "Notes", this resolves to the app dir followed by /Local/Notes.
		final File workingDir =
				new File(appDir.getAbsolutePath() + File.separator + "Local"+ File.separator +project.getName());
		logger.info("Working dir: " + workingDir.getAbsolutePath() + ".");
		if (!workingDir.exists()) {
			logger.warn(workingDir.getAbsolutePath() + " doesn't exist. Do nothing.");
			finish();
			return;
		}

		final GitService gitService = Injector.inject(GitService.class);
		gitService.setup(workingDir);

		try {
			updateStatus();
		} catch (final Exception e) {
			logger.error(e, "Could not start activity.");
		}

	}

	/**
	 * The receiver is registered only between onStart and onStop, so "update" broadcasts sent
	 * while the screen is stopped are missed. onResume then refreshes through updateStatus
	 * instead.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		LocalBroadcastManager.getInstance(this)
				.registerReceiver(broadcastReceiver, new IntentFilter("update"));
	}

	@Override
	protected void onStop() {
		super.onStop();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
	}

	/**
	 * Work already queued still runs to its end; the worker thread then ends.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		executorService.shutdown();
	}

	/**
	 * Each "update" broadcast carries the action as an int extra, which GitAction.valueOf turns
	 * back into the action passed to update. A missing extra passes 0.
	 */
	private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			logger.info("[onReceive] Received update.");
			final int enumId = intent.getIntExtra("action", 0);
			final GitAction action = GitAction.valueOf(enumId);
			update(action);
		}
	};

	/**
	 * This can be called from any thread. The wait indicator is shown on the UI thread before the
	 * Git work is queued, and the results are applied back on the UI thread. Once the screen is
	 * destroyed (work queued before still ends with a call here), nothing is refreshed.
	 */
	public void update(final GitAction gitAction) {
		// Everything is posted to the UI thread first, so the shutdown check, showing the wait
		// indicator and queueing the task happen in that order on one thread.
		runOnUiThread(() -> {
			if (executorService.isShutdown()) {
				return;
			}
			showWait(R.string.git_please_wait);
			executorService.execute(() -> {
				final GitService gitService = Injector.inject(GitService.class);

				// Staging happens before the existence check below.
				if (gitAction == GitAction.StageAllChanges) {
					gitService.stageAllChangesConflict();
				}

				final GitStatus fetchStatus;
				// When the repository is gone, only the wait indicator is dismissed; the sections
				// keep whatever they showed before.
				if (!gitService.exists()) {
					logger.warn(
							"[update] Git repo is not available. User probably removed it.");
					runOnUiThread(this::dismissWait);
					return;
				}
				// Only the two fetch actions contact the remote. Every other action counts as Ok,
				// so no fetch error dialog appears for it.
				if (gitAction == GitAction.DoFetch || gitAction == GitAction.DoFetchAndPrune) {
					fetchStatus = gitService.fetch(gitAction,
							GitUtility.getCredentials(getApplicationContext()));
				} else {
					fetchStatus = GitStatus.Ok;
				}

				// All three lists are read on the worker, and views are only touched inside the
				// runOnUiThread block below.
				final List<RemoteModel> remoteItems = gitService.getRemoteItems();
				final List<GitFileModel> gfiles = gitService.getStatus();
				final List<BranchModel> localBranchItems = gitService.getLocalBranches();

				runOnUiThread(() -> {
					final TextView currentBranchText = findViewById(R.id.tvCurrentBranch);
					currentBranchText.setVisibility(View.VISIBLE);

					final LinearLayout behindAheadLinearLayout = findViewById(R.id.llBehindAhead);
					final TextView behindText = findViewById(R.id.tvBehind);
					final TextView aheadText = findViewById(R.id.tvAhead);

					final Button commitButton = findViewById(R.id.btnCommit);
					commitButton.setVisibility(View.VISIBLE);

					// Queried on the UI thread. When it is null, the branch text, push and pull
					// buttons and ahead/behind row keep their previous state.
					final GitBranchInfo branchInfo = gitService.getBranchInfo();
					if (branchInfo != null) {
						currentBranchText.setText(branchInfo.getBranchName());
						if (branchInfo.hasUpstream()) {
							final Button pullButton = findViewById(R.id.btnPull);
							pullButton.setVisibility(View.VISIBLE);
							final Button pushButton = findViewById(R.id.btnPush);
							pushButton.setVisibility(View.VISIBLE);

							behindAheadLinearLayout.setVisibility(View.VISIBLE);
							final String behindTxt = getString(R.string.git_branch_behind,
									branchInfo.getBehind());
							behindText.setText(behindTxt);
							final String aheadTxt = getString(R.string.git_branch_ahead,
									branchInfo.getAhead());
							aheadText.setText(aheadTxt);
						} else {
							final Button pullButton = findViewById(R.id.btnPull);
							pullButton.setVisibility(View.GONE);
							final Button pushButton = findViewById(R.id.btnPush);
							pushButton.setVisibility(View.GONE);
							behindAheadLinearLayout.setVisibility(View.GONE);
						}
					}

					// setRemotes and setLocalBranches each take both lists, so they must run after
					// all three reads.
					setChanges(gfiles);
					setRemotes(remoteItems, localBranchItems);
					setLocalBranches(localBranchItems, remoteItems);
					// The wait indicator is dismissed only after every section is filled, and a
					// fetch error dialog appears after the refreshed lists.
					dismissWait();

					if (fetchStatus != GitStatus.Ok) {
						final String titleError;
						final String descError;
						// InvalidCredentials gets a credentials message; any other non-Ok fetch
						// status gets the general fetch description under the same title.
						if (fetchStatus == GitStatus.InvalidCredentials) {
							titleError = getString(R.string.git_fetch_error_title);
							descError = getString(R.string.git_error_invalid_credentials);
						} else {
							titleError = getString(R.string.git_fetch_error_title);
							descError = getString(R.string.git_fetch_error_desc);
						}
						showGenericDialog(titleError, descError);
					}
				});
			});
		});
	}
}
