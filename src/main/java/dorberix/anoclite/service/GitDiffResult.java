/*
 * Pairs a GitStatus with diff text; getDiff returns null when the object was built with the
 * one-argument constructor.
 */
package dorberix.anoclite.service;

public class GitDiffResult {
    private GitStatus gitStatus;
    private String diff;

    public GitDiffResult(GitStatus _gitStatus) {
        gitStatus = _gitStatus;
    }

    public GitDiffResult(GitStatus _gitStatus, String _diff) {
        gitStatus = _gitStatus;
        diff = _diff;
    }

    public String getDiff() {
        return diff;
    }

    public GitStatus getGitStatus() {
        return gitStatus;
    }
}
