// Stand-in for Xaero's BuiltInHudModules (not served by any registry here): the minimap module.
package xaero.hud.minimap;

import xaero.hud.minimap.module.MinimapSession;
import xaero.hud.module.HudModule;

public final class BuiltInHudModules {
    private BuiltInHudModules() {
    }

    public static final HudModule<MinimapSession> MINIMAP = new HudModule<>();
}
