/*
 * The single callback that Maintainer's shared thread invokes on each pass.
 */
package LanvaVia;

public interface NeedMaintenance {
    public void maintenance();
}
