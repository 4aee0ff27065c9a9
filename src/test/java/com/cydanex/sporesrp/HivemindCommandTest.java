/*
 * Uses one game with chance builders turned off and a 600-tick proto skill-5 cooldown to test the
 * API that marks builders and the fullhivemind commands. The ordered tests share fh: conversion
 * creates it, later tests dig its sphere and start assaults from it, and it is finally discarded
 * before a second conversion elsewhere. The last test restarts the server to check that the
 * assault cooldown saved earlier is still reported in full.
 */
package com.cydanex.sporesrp;

import static com.cydanex.sporesrp.GastgaberBuilderTest.all;
import static com.cydanex.sporesrp.GastgaberBuilderTest.block;
import static com.cydanex.sporesrp.GastgaberBuilderTest.summon;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.cydanex.sporesrp.api.SporeSRPAPI;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** A7 API builders (no builder by chance here), then C7 convert/info/finishmining, E23 skill 5 and C8. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HivemindCommandTest {
    static LivingEntity fh;

    @BeforeAll
    static void start() throws Exception {
        // spawnChance 0.0 means a gastgaber only acts as a builder when the API marks it.
        GastgaberBuilderTest.host = GastgaberBuilderTest.startWith(
                "[gastgaber_builder]\nspawnChance = 0.0\n[proto_skills]\nskill5CooldownTicks = 600\n");
    }

    static List<String> run(String line) {
        return GastgaberBuilderTest.host.run(line);
    }

    @Test
    @Order(1)
    void aGastgaberMarkedThroughTheApiActsAsABuilder() {
        LivingEntity gastgaber = summon("spore:gastgaber", 200, 200);
        // A freshly summoned gastgaber is not a builder, since chance builders are off.
        assertFalse(SporeSRPAPI.isBuilder(gastgaber));
        assertFalse(SporeSRPAPI.markAsBuilder(summon("minecraft:zombie", 210, 200)), "spore mobs only");
        assertTrue(SporeSRPAPI.markAsBuilder(gastgaber));
        assertEquals("builder", gastgaber.getCustomName().getString());
        summon("spore:inquisitor", 200, 201);
        summon("spore:inquisitor", 201, 200);
        GastgaberBuilderTest.host.tick(60);
        assertTrue(all("spore:inquisitor").isEmpty(), "eaten");
        // The structure's calcified block sits one block east, one south and one up from the
        // builder's column, as in the builder test.
        assertEquals("spore:calcified_biomass_block", block(201, 64, 201));
        // Removed so it cannot eat the mobs used by the later tests.
        gastgaber.discard();
    }

    @Test
    @Order(2)
    void convertTurnsTheProtoInFrontIntoTheFullHivemind() {
        assertEquals(List.of("[chat] There is no Full Hivemind."), run("sporesrp fullhivemind info"));
        // With no Full Hivemind, an assault cannot be started.
        assertTrue(run("sporesrp fullhivemind assault start ground").get(0).contains("Could not start an assault"));
        summon("spore:proto", 0, -10);
        // The player faces south toward +z, so a proto 10 blocks north is behind them and is not
        // found.
        assertEquals(List.of("[chat] No proto found where you are looking."), run("sporesrp fullhivemind convert"));
        summon("spore:proto", 0, 12);
        List<String> seen = run("sporesrp fullhivemind convert");
        assertTrue(seen.contains("[chat] A Full Hivemind has awakened!"), seen.toString());
        assertTrue(seen.contains("[chat] The proto has become the Full Hivemind."), seen.toString());
        fh = all("spore:proto").stream().filter(SporeSRPAPI::isFullHivemind).findFirst().orElseThrow();
        // The chosen proto is the one at z 12, centered by half a block.
        assertEquals(12.5, fh.getZ(), 0.01);
        // a nearer proto in front: refused while a Full Hivemind lives
        summon("spore:proto", 0, 6);
        assertTrue(run("sporesrp fullhivemind convert").contains("[chat] Conversion failed: a Full Hivemind already exists."));
        GastgaberBuilderTest.host.tick(10);
        // Right after conversion the value is 20.0 and an assault may start.
        assertEquals(List.of("[chat] Assault value: 20.0 | An assault can start."), run("sporesrp fullhivemind info"));
    }

    @Test
    @Order(3)
    void finishMiningHollowsTheSphereAndBuildsThreeCasingShells() {
        int x = fh.blockPosition().getX(), y = fh.blockPosition().getY(), z = fh.blockPosition().getZ();
        assertTrue(run("sporesrp fullhivemind finishmining").contains("[chat] The Full Hivemind has finished mining."));
        // 52 blocks down is outside the 51-block scan and still stone.
        assertEquals("minecraft:stone", block(x, y - 52, z));
        int[] shells = new int[52];
        // Checks every block in a cube of radius 51 around the hivemind. Spore blocks are counted
        // by their rounded distance, capped at 51, and every other block within 50 must be air.
        for (int dx = -51; dx <= 51; dx++) for (int dy = -51; dy <= 51; dy++) for (int dz = -51; dz <= 51; dz++) {
            double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
            String id = block(x + dx, y + dy, z + dz);
            if (id.startsWith("spore:")) shells[(int) Math.round(Math.min(d, 51))]++;
            else if (d <= 50) assertEquals("minecraft:air", id, "mined at " + d);
        }
        // ten per cent of each shell: r16 (thickness 1), r32 (2), r48 (3)
        for (int r = 0; r < 52; r++) {
            // A shell of thickness 2 or 3 counts at rounded radii on both sides of its center, so
            // 32 shows up as 31 to 33 and 48 as 47 to 49.
            boolean shell = r == 16 || (r >= 31 && r <= 33) || (r >= 47 && r <= 49);
            assertEquals(shell, shells[r] > 0, "radius " + r + ": " + shells[r]);
        }
        // skill 5 once the digging is done (the proto skill 5 waits 600 ticks here): three reconstructors
        GastgaberBuilderTest.host.tick(200);
        assertEquals(3, all("spore:reconstructor").stream().filter(e -> e.distanceTo(fh) < 30).count());
    }

    @Test
    @Order(4)
    void assaultStartRaidsThePlayerByGroundOrAir() {
        List<String> seen = run("sporesrp fullhivemind assault start ground");
        assertTrue(seen.contains("[chat] The Full Hivemind sends a ground assault against you!"), seen.toString());
        assertTrue(seen.contains("[chat] Full Hivemind assault started (ground)."), seen.toString());
        List<LivingEntity> raid = all("spore:").stream().filter(e -> e.hasEffect(MobEffects.GLOWING)).toList();
        // A ground assault sends 8 glowing mobs, each aimed at the player.
        assertEquals(8, raid.size());
        for (LivingEntity e : raid) assertEquals(GastgaberBuilderTest.host.player, ((Mob) e).getTarget());
        // Starting an assault empties the value and starts a 1200-second wait.
        assertEquals(List.of("[chat] Assault value: 0.0 | Next assault possible in 1200 seconds."),
                run("sporesrp fullhivemind info"));
        // Removes the ground raid so that only the air raid's mobs glow in the next check.
        for (LivingEntity e : raid) e.discard();

        // The unknown type "foo" still starts an assault, here an air one, and the reply repeats
        // the type as given.
        seen = run("sporesrp fullhivemind assault start foo");
        assertTrue(seen.contains("[chat] The Full Hivemind sends an air assault against you!"), seen.toString());
        assertTrue(seen.contains("[chat] Full Hivemind assault started (foo)."), seen.toString());
        raid = all("spore:").stream().filter(e -> e.hasEffect(MobEffects.GLOWING)).toList();
        assertTrue(raid.size() == 3 || raid.size() == 6, raid.toString());
        for (LivingEntity e : raid) {
            double up = e.getY() - GastgaberBuilderTest.host.player.getY();
            // Air raiders appear 20 to 30 blocks above the player.
            assertTrue(up >= 20 && up < 30, "above the player: " + up);
            assertTrue(List.of("spore:busser", "spore:scavenger", "spore:gargoyle").contains(
                    net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString()));
        }
    }

    @Test
    @Order(5)
    void noWatcherTowerIsBuiltOverAColumnWithNoBlocks() {
        // Removing the first hivemind lets a new conversion succeed.
        fh.discard();
        run("tp @s 1000 64 0");
        // the east tower's column, emptied down through the bedrock
        for (int y = -64; y < 64; y++) run("setblock 1128 " + y + " 12 minecraft:air");
        summon("spore:proto", 1000, 12);
        assertTrue(run("sporesrp fullhivemind convert").contains("[chat] The proto has become the Full Hivemind."));
        // Only mounds beyond x 500 count, which leaves out the watchers of the first hivemind near
        // the origin.
        List<LivingEntity> watchers = all("spore:mound").stream().filter(m -> m.getX() > 500 && m.hasCustomName()
                && m.getCustomName().getString().contains("watcher")).toList();
        assertEquals(3, watchers.size(), watchers.toString());
        // Nothing is built in the emptied column.
        assertEquals("minecraft:air", block(1128, -64, 12));
    }

    @Test
    @Order(6)
    void assaultCooldownFromALongerSessionIsAFullOneAfterARestart() {
        // The tick count starts at 0 again, the cooldown end saved in order 4 does not.
        GastgaberBuilderTest.host = GastgaberBuilderTest.host.restartServer();
        // A few ticks after the restart the wait shown is still the full 1200 seconds set by the
        // assaults in the earlier test.
        GastgaberBuilderTest.host.tick(10);
        assertEquals(List.of("[chat] Assault value: 0.0 | Next assault possible in 1200 seconds."),
                run("sporesrp fullhivemind info"));
    }
}
