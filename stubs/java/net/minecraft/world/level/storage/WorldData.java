// Stand-in for Minecraft 1.21.1 (WorldData): only the members the mod calls, plain working bodies.
package net.minecraft.world.level.storage;

import net.minecraft.world.level.GameRules;

public interface WorldData {
    GameRules getGameRules();
}
