// Stand-in for Minecraft's ShaderManager (no registry serves Minecraft): post chains by id, loaded by the host, only the members this program calls.
package net.minecraft.client.renderer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.resources.Identifier;
import org.jetbrains.annotations.Nullable;

public class ShaderManager {
    public final Map<Identifier, PostChain> postChains = new LinkedHashMap<>();

    /** The chain loaded under this id, or null when none is. */
    public @Nullable PostChain getPostChain(Identifier id, Set<Identifier> allowedTargets) {
        return postChains.get(id);
    }
}
