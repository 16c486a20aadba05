// Stand-in for Minecraft's Model (no registry serves Minecraft): only the members this program calls.
package net.minecraft.client.model;

/** Base of the models, posed from a state of type S. */
public abstract class Model<S> {
    public void setupAnim(S state) {
    }
}
