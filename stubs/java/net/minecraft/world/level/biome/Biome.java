// Stand-in for Minecraft 1.21.1 (Biome): only the members the mod calls, plain working bodies.
package net.minecraft.world.level.biome;

/** Climate of a biome (the stand-in keeps precipitation, temperature and downfall). */
public final class Biome {
    private final boolean hasPrecipitation;
    private final float temperature;
    private final float downfall;

    private Biome(boolean hasPrecipitation, float temperature, float downfall) {
        this.hasPrecipitation = hasPrecipitation;
        this.temperature = temperature;
        this.downfall = downfall;
    }

    public static class BiomeBuilder {
        private boolean hasPrecipitation = true;
        private float temperature = 0.8F;
        private float downfall = 0.4F;

        public BiomeBuilder hasPrecipitation(boolean hasPrecipitation) {
            this.hasPrecipitation = hasPrecipitation;
            return this;
        }

        public BiomeBuilder temperature(float temperature) {
            this.temperature = temperature;
            return this;
        }

        public BiomeBuilder downfall(float downfall) {
            this.downfall = downfall;
            return this;
        }

        /**
         * Unset values default here. The game's builder throws instead.
         */
        public Biome build() {
            return new Biome(hasPrecipitation, temperature, downfall);
        }
    }
}
