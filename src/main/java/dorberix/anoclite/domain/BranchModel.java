/*
 * Immutable holder for one branch name, read back through getName.
 */
package dorberix.anoclite.domain;

public class BranchModel {
    private final String name;

    public BranchModel(String name){
        this.name = name;
    }

    public String getName(){
        return name;
    }
}
