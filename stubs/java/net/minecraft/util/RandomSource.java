// Stand-in for Minecraft 1.21.1 (RandomSource): only the members the mod calls, plain working bodies.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource create() {
        // Java's Random here, unlike the game's generators.
        return new JavaRandom(new Random());
    }

    int nextInt(int bound);

    double nextDouble();

    /** Backed by java.util.Random. */
    final class JavaRandom implements RandomSource {
        private final Random random;

        JavaRandom(Random random) {
            this.random = random;
        }

        @Override
        public int nextInt(int bound) {
            return random.nextInt(bound);
        }

        @Override
        public double nextDouble() {
            return random.nextDouble();
        }
    }
}
