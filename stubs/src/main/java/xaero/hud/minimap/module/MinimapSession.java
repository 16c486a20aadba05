// Stand-in for Xaero's MinimapSession (not served by any registry here): the minimap's size and place on screen, set by the host; only the members this program calls.
package xaero.hud.minimap.module;

import xaero.hud.module.HudModule;

public class MinimapSession {
    private final HudModule<MinimapSession> module;
    /** Size in GUI pixels at scale 1 and the top-left corner on screen. */
    public int width;
    public int height;
    public int x;
    public int y;

    public MinimapSession(HudModule<MinimapSession> module) {
        this.module = module;
    }

    public HudModule<MinimapSession> getModule() { return module; }

    public int getWidth(double screenScale) { return width; }

    public int getHeight(double screenScale) { return height; }

    public int getEffectiveX(int screenWidth, double screenScale) { return x; }

    public int getEffectiveY(int screenHeight, double screenScale) { return y; }
}
