package com.cydanex.sporesrp;

import java.util.ArrayList;
import java.util.List;

import host.GameHost;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** What the spread tests read from the started game's overworld. */
final class SpreadWorld {
    private SpreadWorld() {
    }

    /** Live entities whose type id starts with the prefix, in spawn order. */
    static List<LivingEntity> all(GameHost host, String idPrefix) {
        List<LivingEntity> found = new ArrayList<>();
        for (Entity e : host.server.overworld().getEntities().getAll()) {
            if (e instanceof LivingEntity l && l.isAlive()
                    && BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString().startsWith(idPrefix)) found.add(l);
        }
        return found;
    }

    /** Summons through the console and returns the new entity. */
    static LivingEntity summon(GameHost host, String id, double x, double y, double z) {
        // This expects the summon reply to end with the entity UUID in brackets. It throws if the
        // summon failed.
        String line = host.run("summon " + id + " " + x + " " + y + " " + z).get(0);
        Entity e = host.server.overworld().getEntity(java.util.UUID.fromString(line.substring(line.lastIndexOf('(') + 1, line.length() - 1)));
        return (LivingEntity) e;
    }

    /** Removes every live non-player entity, as if unloaded. */
    static void clear(GameHost host) {
        // The player is kept. The one tick lets the discarded entities actually leave the level
        // before the next test.
        for (LivingEntity e : all(host, "")) if (e != host.player) e.discard();
        host.tick(1);
    }

    static String biome(GameHost host, int x, int y, int z) {
        return host.server.overworld().getBiome(new BlockPos(x, y, z)).unwrapKey().orElseThrow().location().toString();
    }

    static double flatDistance(Entity a, Entity b) {
        // Horizontal distance only; the heights are ignored.
        return Math.hypot(a.getX() - b.getX(), a.getZ() - b.getZ());
    }
}
