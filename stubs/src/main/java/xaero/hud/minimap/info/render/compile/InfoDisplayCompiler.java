// Stand-in for Xaero's Minimap InfoDisplayCompiler (not served by any registry here): collects the tooltip lines it is given.
package xaero.hud.minimap.info.render.compile;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

public class InfoDisplayCompiler {
    public final List<Component> lines = new ArrayList<>();

    public void addLine(Component line) {
        lines.add(line);
    }
}
