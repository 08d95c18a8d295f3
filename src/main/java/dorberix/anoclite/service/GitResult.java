/*
 * Pairs a GitStatus with a count; the one-argument constructor leaves the count at 0, which
 * getCount then returns.
 */
package dorberix.anoclite.service;

public class GitResult {
    private GitStatus gitStatus;
    private int count;

    public GitResult(GitStatus _gitStatus) {
        gitStatus = _gitStatus;
    }

    public GitResult(GitStatus _gitStatus, int count) {
        gitStatus = _gitStatus;
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public GitStatus getGitStatus() {
        return gitStatus;
    }
}
