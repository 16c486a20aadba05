// Stand-in for Iris's LevelRendererAccessor (no registry serves Iris): Iris's accessor into the level renderer, passed to shadow rendering; only the members this program calls.
package net.irisshaders.iris.mixin;

public interface LevelRendererAccessor {
}
