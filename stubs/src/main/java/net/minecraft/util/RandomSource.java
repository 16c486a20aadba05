// Stand-in for Minecraft's RandomSource (no registry serves Minecraft): a random number source, only the members this program calls.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource create() {
        Random random = new Random();
        return random::nextDouble;
    }

    /** Uniform in [0, 1). */
    double nextDouble();

    /** Uniform in [0, 1). */
    default float nextFloat() { return (float) nextDouble(); }

    /** Uniform in [0, bound). */
    default int nextInt(int bound) { return (int) (nextDouble() * bound); }
}
