/*
 * Holds a remote's name, its URLs and its branches. The lists are stored as passed in and returned
 * directly, so later changes to them show through.
 */
package dorberix.anoclite.domain;

import java.util.List;

public class RemoteModel {

    private final String name;
    private final List<String> urls;
    private final List<BranchModel> branches;

    public RemoteModel(String name, List<String> urls, List<BranchModel> branches){
        this.name = name;
        this.urls = urls;
        this.branches = branches;
    }

    public List<BranchModel> getBranches(){
        return branches;
    }

    public String getName(){
        return name;
    }

    public List<String> getUrls(){
        return urls;
    }
}
