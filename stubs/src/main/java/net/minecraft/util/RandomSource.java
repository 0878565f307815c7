// Stand-in for Minecraft's RandomSource: a seedable random source, backed by java.util.Random.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource create() { return new JavaRandom(new Random().nextLong()); }
    static RandomSource create(long seed) { return new JavaRandom(seed); }

    void setSeed(long seed);
    int nextInt(int bound);
    long nextLong();

    final class JavaRandom extends Random implements RandomSource {
        JavaRandom(long seed) { super(seed); }
    }
}
