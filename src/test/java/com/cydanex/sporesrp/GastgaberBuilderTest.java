/*
 * Tests the gastgaber builder, which eats nearby spore mobs for points and places a biomass
 * structure when it has enough, then waits out a cooldown. It also holds the shared game and
 * helpers that the other test classes import: startWith builds a fresh game from a config snippet,
 * and all, summon and block find entities, spawn them and read blocks through the static host.
 * Every test here runs in one game started with spawnChance 1.0 and a 10-second cooldown, and each
 * test's spore mobs are removed afterwards.
 */
package com.cydanex.sporesrp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import host.GameHost;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** E20 Gastgaber builder: every gastgaber becomes a builder (spawnChance 1.0), cooldown 10 s. */
class GastgaberBuilderTest {
    /**
     * Read by every helper at call time, so reassigning it through restartServer or another
     * class's startWith redirects all of them.
     */
    static GameHost host;

    @BeforeAll
    static void start() throws Exception {
        host = startWith("[gastgaber_builder]\nspawnChance = 1.0\ncooldownSeconds = 10\n");
    }

    /** A fresh game whose common config holds the given entries (the rest are defaults). */
    static GameHost startWith(String toml) throws Exception {
        // Deletes the saved world and config trees, children first because of the reversed path
        // order, so each game starts without earlier state; a missing directory is skipped.
        for (String dir : new String[]{"world", "config"}) {
            if (!Files.exists(Path.of(dir))) continue;
            try (var files = Files.walk(Path.of(dir))) {
                files.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        // The config directory was just deleted, so it is recreated before the snippet is written.
        Files.createDirectories(Path.of("config"));
        Files.writeString(Path.of("config/sporesrp-common.toml"), toml);
        return GameHost.start();
    }

    @AfterEach
    void clear() {
        // Removes every spore mob, then ticks past the removals so the next test starts without
        // them.
        for (Entity e : all("spore:")) e.discard();
        host.tick(41);
    }

    /**
     * Keeps only living entities that are still alive; the prefix is matched against the registry
     * id, so "spore:" selects the whole namespace and "spore:inf_" a group of types.
     */
    static List<LivingEntity> all(String prefix) {
        List<LivingEntity> found = new ArrayList<>();
        for (Entity e : host.server.overworld().getEntities().getAll()) {
            if (e instanceof LivingEntity l && l.isAlive()
                    && BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString().startsWith(prefix)) found.add(l);
        }
        return found;
    }

    static LivingEntity summon(String id, int x, int z) {
        // Always summons at y 64. The UUID is read from the last pair of parentheses in the first
        // reply line; a reply without them makes substring throw.
        String line = host.run("summon " + id + " " + x + " 64 " + z).get(0);
        String uuid = line.substring(line.lastIndexOf('(') + 1, line.lastIndexOf(')'));
        return (LivingEntity) host.server.overworld().getEntity(java.util.UUID.fromString(uuid));
    }

    static String block(int x, int y, int z) {
        // Returns the registry id of the block at the position, such as "minecraft:air".
        return BuiltInRegistries.BLOCK.getKey(host.server.overworld().getBlockState(new BlockPos(x, y, z)).getBlock()).toString();
    }

    @Test
    void builderEatsTwoLargeMobsAndPlacesTheOvergrownSpawner() {
        List<String> reply = host.run("summon spore:gastgaber 5 64 5");
        assertTrue(reply.get(0).contains("Summoned new builder"), reply.toString());
        LivingEntity builder = all("spore:gastgaber").get(0);
        // Two inquisitors right next to the builder.
        summon("spore:inquisitor", 5, 6);
        summon("spore:inquisitor", 6, 5);
        host.tick(60);
        assertTrue(all("spore:inquisitor").isEmpty(), "both eaten");
        // template origin is the block under the builder: a 3x3 biomass floor with a calcified block on top
        for (int x = 5; x <= 7; x++) for (int z = 5; z <= 7; z++) assertEquals("spore:biomass_block", block(x, 63, z));
        assertEquals("spore:calcified_biomass_block", block(6, 64, 6));
        // Points go back to 0 once the structure is placed.
        assertEquals(0, builder.getPersistentData().getInt("GastgaberBuilderPoints"));
        // The cooldown is stored as an absolute tick at which it ends, so it must lie ahead of the
        // current server tick.
        assertTrue(builder.getPersistentData().getLong("GastgaberBuilderCooldown") > host.server.getTickCount());
    }

    @Test
    void pointsFollowThePreyLevelAndNothingIsEatenOnCooldown() {
        LivingEntity builder = summon("spore:gastgaber", 20, 20);
        summon("spore:inf_human", 20, 21);     // small 15
        summon("spore:knight", 21, 20);        // medium 35
        summon("spore:sieger", 19, 20);        // boss: never eaten
        summon("spore:mound", 20, 19);         // organoid: never eaten
        host.tick(60);
        // Only the small and medium mobs are eaten: 15 + 35 = 50.
        assertEquals(50, builder.getPersistentData().getInt("GastgaberBuilderPoints"));
        assertEquals(1, all("spore:sieger").size());
        assertEquals(1, all("spore:mound").size());
        assertTrue(all("spore:inf_human").isEmpty() && all("spore:knight").isEmpty());

        // 50 + 50 reaches the cap: structure, points reset, 200-tick cooldown
        summon("spore:inquisitor", 20, 21);
        host.tick(20);
        long cooldown = builder.getPersistentData().getLong("GastgaberBuilderCooldown");
        // With cooldownSeconds 10 the end is 200 ticks ahead; the tolerance of 20 covers whichever
        // of the last 20 ticks it was set on.
        assertEquals(200, cooldown - host.server.getTickCount(), 20);
        summon("spore:inquisitor", 21, 20);
        // 100 ticks is still inside the 200-tick cooldown, so the second inquisitor is not eaten.
        host.tick(100);
        assertEquals(1, all("spore:inquisitor").size(), "left alone on cooldown");
        host.tick(120);
        assertTrue(all("spore:inquisitor").isEmpty(), "eaten after the cooldown");
        // Eating one large mob after the reset gives 50, the same as the large mob that completed
        // the cap.
        assertEquals(50, builder.getPersistentData().getInt("GastgaberBuilderPoints"));
    }

    @Test
    void builderCallsIdleFungiWithinTwentyBlocks() {
        LivingEntity builder = summon("spore:gastgaber", -40, -40);
        // One mob 10 blocks away and one 30 blocks away.
        LivingEntity near = summon("spore:inf_human", -40, -30);
        LivingEntity far = summon("spore:inf_human", -40, -10);
        host.tick(150);
        assertTrue(near.isRemoved(), "walked to the builder and was eaten");
        assertEquals(15, builder.getPersistentData().getInt("GastgaberBuilderPoints"));
        // Still exactly 30 blocks away shows the far mob was never called.
        assertEquals(30, far.distanceTo(builder), 0.01);
    }

    @Test
    void aBuilderKeepsItsPointsAcrossARestart() {
        summon("spore:gastgaber", 80, 80);
        summon("spore:inf_human", 80, 81);
        host.tick(60);
        // The points live in the entity's persistent data, so they survive the save and reload.
        host = host.restartServer();
        assertEquals(15, all("spore:gastgaber").get(0).getPersistentData().getInt("GastgaberBuilderPoints"));
    }

    @Test
    void aCooldownSavedLateInALongSessionEndsAFullCooldownAfterARestart() {
        // Runs 4000 ticks first, so the cooldown end saved below is far above the tick count after
        // the restart.
        host.tick(4000);
        summon("spore:gastgaber", 60, 60);
        summon("spore:inquisitor", 60, 61);
        summon("spore:inquisitor", 61, 60);
        host.tick(60);
        assertTrue(all("spore:inquisitor").isEmpty(), "eaten, the structure placed");
        // The tick count starts at 0 again, the saved cooldown end does not.
        host = host.restartServer();
        // 300 ticks after the restart is past a 200-tick cooldown but far below the saved end, so
        // eating here shows the cooldown is measured from the restart.
        host.tick(300);
        summon("spore:inquisitor", 60, 61);
        host.tick(60);
        assertTrue(all("spore:inquisitor").isEmpty(), "eaten once a full cooldown has passed");
    }
}
