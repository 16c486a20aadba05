// Stand-in for Minecraft's Material (no registry serves Minecraft): the program only names Material.Baked as a model's particle material.
package net.minecraft.client.resources.model.sprite;

public class Material {
    /** A material resolved to its sprite. */
    public static class Baked {
    }
}
