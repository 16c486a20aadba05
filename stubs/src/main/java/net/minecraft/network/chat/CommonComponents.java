// Stand-in for Minecraft's CommonComponents (no registry serves Minecraft): shared button and option captions; only the members this program calls.
package net.minecraft.network.chat;

public final class CommonComponents {
    public static final Component GUI_DONE = Component.literal("Done");
    public static final Component OPTION_ON = Component.literal("ON");
    public static final Component OPTION_OFF = Component.literal("OFF");

    private CommonComponents() {
    }
}
