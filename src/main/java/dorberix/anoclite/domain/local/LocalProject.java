/*
 * ProjectBase subclass with no extra state; its int id widens to long.
 */
package dorberix.anoclite.domain.local;

import dorberix.anoclite.domain.ProjectBase;

public class LocalProject extends ProjectBase {

    private static final long serialVersionUID = -1870810539334703723L;

    public LocalProject(int id, String name) {
        super(id, name);
    }

}
