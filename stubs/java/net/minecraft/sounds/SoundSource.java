// Stand-in for Minecraft 1.21.1 (SoundSource): only the members the mod calls, plain working bodies.
package net.minecraft.sounds;

/**
 * Only two of the game's sources.
 */
public enum SoundSource {
    MASTER("master"),
    HOSTILE("hostile");

    private final String name;

    SoundSource(String name) {
        this.name = name;
    }
}
