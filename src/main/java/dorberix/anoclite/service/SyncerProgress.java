/*
 * Mutable progress counters, total and done, both starting at 0.
 */
package dorberix.anoclite.service;

public class SyncerProgress {

    public int total = 0;
    public int done = 0;

}
