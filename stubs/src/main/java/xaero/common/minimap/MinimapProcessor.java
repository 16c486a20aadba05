// Stand-in for Xaero's MinimapProcessor (not served by any registry here): records whether the minimap image was asked to reset.
package xaero.common.minimap;

public class MinimapProcessor {
    public boolean toResetImage;
    /** How many times a reset was asked for. */
    public int resetRequests;

    public void setToResetImage(boolean value) {
        toResetImage = value;
        if (value) resetRequests++;
    }
}
