/*
 * Holds one branch's name, whether it has an upstream, and its behind and ahead counts; values are
 * set only in the constructor and are only read afterwards.
 */
package dorberix.anoclite.service;

public class GitBranchInfo {
    private String branchName;
    private boolean hasUpstream;
    private int behind;
    private int ahead;

    public GitBranchInfo(String branchName, boolean hasUpstream, int behind, int ahead) {
        this.branchName = branchName;
        this.hasUpstream = hasUpstream;
        this.behind = behind;
        this.ahead = ahead;
    }

    public String getBranchName() {
        return branchName;
    }

    public boolean hasUpstream() {
        return hasUpstream;
    }

    public int getBehind() {
        return behind;
    }

    public int getAhead() {
        return ahead;
    }
}
