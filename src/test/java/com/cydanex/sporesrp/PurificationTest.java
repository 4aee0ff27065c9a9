/*
 * Tests the purification feature through console commands on one started game: giving and placing
 * the core, starting a battle by placing a beacon on an altar or by admin command, phase timing,
 * waves scaled by difficulty, losing the battle, victory and the purified world state, and the
 * biome-refilling CDU. After each test, cleanUp ends any battle, turns the victory effect off,
 * moves the player back to the origin and clears the blocks that the admin start places. The
 * helpers read block and biome ids, count live spore mobs and check advancements.
 */
package com.cydanex.sporesrp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.stream.StreamSupport;

import com.cydanex.sporesrp.api.SporeSRPAPI;
import host.GameHost;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** E26, C10, C11, E27, A3, E28, R: the purification jobs, driven from the console on one started game. */
class PurificationTest {
    private static GameHost host;
    private static ServerLevel level;

    @BeforeAll
    static void start() throws Exception {
        host = TestGame.start();
        level = host.server.overworld();
    }

    @AfterEach
    void cleanUp() {
        // Ending here and turning the victory effect off make sure no battle or purified state
        // carries over into the next test, whatever order the tests run in.
        host.run("sporesrp battle end");
        host.run("sporesrp battle victoryeffect false");
        host.run("tp @s 0 64 0");
        // The admin start puts the beacon at (0, 64, 0) and the core at (0, 67, 0). Those spots
        // and (0, 69, 0) are reset to air.
        for (int y : new int[] {64, 67, 69}) host.run("setblock 0 " + y + " 0 minecraft:air");
    }

    private static String block(int x, int y, int z) {
        return BuiltInRegistries.BLOCK.getKey(level.getBlockState(new BlockPos(x, y, z)).getBlock()).toString();
    }

    private static String biome(int x, int y, int z) {
        return level.getBiome(new BlockPos(x, y, z)).getKey().location().toString();
    }

    /**
     * Only LivingEntity instances that are not removed are counted, so a mob discarded this tick
     * is already excluded.
     */
    private static long sporeMobs() {
        return StreamSupport.stream(level.getEntities().getAll().spliterator(), false)
                .filter(e -> e instanceof LivingEntity && !e.isRemoved()
                        && BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getNamespace().equals("spore"))
                .count();
    }

    /** A 3x3 iron base on the ground (top y 63) under (x, 65, z) and the core placed 3 blocks east. */
    private static void buildAltar(int x, int z) {
        // The base covers x - 1 to x + 1 and z - 1 to z + 1 at y 64, so a beacon placed at (x, 65,
        // z) stands on its centre.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) host.run("setblock " + (x + dx) + " 64 " + (z + dz) + " minecraft:iron_block");
        }
        // The core goes 3 blocks east, well inside the 8-block limit that altarChecksRefuseInOrder
        // tests.
        host.run("place " + (x + 3) + " 65 " + z + " sporesrp:world_purification_core");
    }

    private static boolean done(String advancement) {
        return host.player.getAdvancements().getDoneAdvancements().contains(ResourceLocation.parse("sporesrp:" + advancement));
    }

    private static boolean has(List<String> lines, String text) {
        // Substring match, so a message passes whatever prefix such as "[chat]" is in front of it.
        return lines.stream().anyMatch(l -> l.contains(text));
    }

    @Test
    void coreAndMindCoreAreGivenAndPlaced() {
        assertTrue(has(host.run("give @s sporesrp:world_purification_core"), "World Purification Core"));
        assertTrue(has(host.run("give @s sporesrp:mind_core"), "Mind Core"));
        assertTrue(host.player.getInventory().items.stream()
                .anyMatch(s -> BuiltInRegistries.ITEM.getKey(s.getItem()).toString().equals("sporesrp:mind_core")));
        host.run("pickup sporesrp:mind_core");
        // Picking up a mind core must unlock the recipe for the purification core.
        assertTrue(host.player.getKnownRecipes().contains(ResourceLocation.parse("sporesrp:world_purification_core")));
        host.run("place 50 64 50 sporesrp:world_purification_core");
        assertEquals("sporesrp:world_purification_core", block(50, 64, 50));
        host.run("break 50 64 50");
    }

    @Test
    void beaconOnAltarStartsBattleWithArenaMusicAndPhases() {
        buildAltar(10, 0);
        // (9, 64, -1) is a corner of the base. Gold in place of iron still makes a valid altar,
        // and the block is expected to survive the arena build.
        host.run("setblock 9 64 -1 minecraft:gold_block");
        host.run("tp @s 10 65 2");
        Commands.SOUND_LOG.clear();
        // A server whose locale writes decimal commas still plays the music.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        List<String> out;
        try {
            out = host.run("place 10 65 0 minecraft:beacon");
        } finally {
            // The previous locale is restored in finally, so a failing placement cannot leave
            // other tests running under the German locale.
            Locale.setDefault(locale);
        }
        assertTrue(has(out, "[actionbar] The purification ritual is complete!"), out.toString());
        assertTrue(has(out, "[chat] The World Purification Battle has begun!"), out.toString());
        assertEquals("minecraft:obsidian", block(5, 64, 0));
        assertEquals("minecraft:cobblestone", block(7, 64, 3));
        assertEquals("minecraft:iron_block", block(11, 64, 1));
        assertEquals("minecraft:gold_block", block(9, 64, -1), "the player's base is kept");
        // The beacon is at x 10: obsidian at x 5 and air at x 4 show the floor reaches five blocks
        // west and no further, making it 11 wide.
        assertEquals("minecraft:air", block(4, 64, 0), "nothing outside the 11x11 floor");
        // Order matters: the current music is stopped before the intro plays.
        assertEquals(List.of("stop music to Dev", "play spore:insolence_intro to Dev"), List.copyOf(Commands.SOUND_LOG));
        assertTrue(done("battle_start"));

        // A second altar while this battle runs is refused.
        buildAltar(40, 0);
        assertTrue(has(host.run("place 40 65 0 minecraft:beacon"), "already in progress"));

        // Preparation: 12 s of countdown, then the loop music and the phase status.
        out = host.run("tick step 20");
        // Either count is accepted because the remaining seconds shown after 20 ticks may round
        // either way.
        assertTrue(has(out, "the battle starts in 12 seconds") || has(out, "the battle starts in 11 seconds"), out.toString());
        // 260 ticks after the beacon, past the 240-tick intro, the battle proper has begun.
        out = host.run("tick step 240");
        assertTrue(has(out, "The battle begins!"), out.toString());
        assertTrue(Commands.SOUND_LOG.contains("play spore:insolence to Dev"), Commands.SOUND_LOG.toString());
        out = host.run("tick step 40");
        // "05:5" matches any remaining time from 05:50 to 05:59.
        assertTrue(has(out, "[actionbar] Phase 1: Outbreak | 0% | 05:5"), out.toString());
        // The core placed by buildAltar at x + 3 is still in place once the battle runs.
        assertEquals("sporesrp:world_purification_core", block(13, 65, 0));
    }

    @Test
    void altarChecksRefuseInOrder() {
        // One base block short.
        buildAltar(100, 0);
        // Replacing one base block with stone fails the first check. Each later step fixes the
        // last failure to reach the next one.
        host.run("setblock 101 64 1 minecraft:stone");
        assertTrue(has(host.run("place 100 65 0 minecraft:beacon"), "needs a full 3x3 base"));
        host.run("setblock 101 64 1 minecraft:gold_block");
        // No core within 8 blocks.
        host.run("break 103 65 0");
        // At x 109 the core is 9 blocks from the beacon at x 100, one too far.
        host.run("place 109 65 0 sporesrp:world_purification_core");
        assertTrue(has(host.run("place 100 65 0 minecraft:beacon"), "must be within 8 blocks"));
        // A roof high above the core.
        host.run("place 108 65 0 sporesrp:world_purification_core");
        host.run("setblock 108 200 0 minecraft:glass");
        assertTrue(has(host.run("place 100 65 0 minecraft:beacon"), "open sky"));
        host.run("setblock 108 200 0 minecraft:air");
        // Something else inside the arena box.
        host.run("setblock 98 67 3 minecraft:dirt");
        assertTrue(has(host.run("place 100 65 0 minecraft:beacon"), "Clear the area"));
        assertFalse(com.cydanex.sporesrp.battle.PurificationBattle.getInstance().isAnyBattleActive());
        // A refused beacon stays placed: the player has put it down.
        assertEquals("minecraft:beacon", block(100, 65, 0));
    }

    @Test
    void adminStartSetPhaseAndEnd() {
        assertTrue(has(host.run("sporesrp battle start 2"), "Purification battle started at phase 2."));
        assertEquals("minecraft:beacon", block(0, 64, 0));
        assertEquals("sporesrp:world_purification_core", block(0, 67, 0));
        assertTrue(has(host.run("sporesrp battle start"), "Could not start the purification battle"));
        List<String> out = host.run("sporesrp battle setphase 4");
        assertTrue(has(out, "[chat] Battle phase set to Last Stand."), out.toString());
        assertTrue(has(out, "[chat] Battle phase set to 4."), out.toString());
        out = host.run("sporesrp battle end");
        // Ending a battle by command counts as losing it.
        assertTrue(has(out, "[chat] The purification battle has been lost."), out.toString());
        assertTrue(has(out, "The purification battle has been ended."), out.toString());
        assertTrue(has(host.run("sporesrp battle end"), "No purification battle is running."));
        assertTrue(has(host.run("sporesrp battle setphase 3"), "Could not set the battle phase"));
    }

    @Test
    void lastPhaseRunsOutIntoVictoryThatPurifiesTheWorld() {
        host.run("sporesrp addpoints 300");
        host.run("fillbiome 20 60 20 35 70 35 sporesrp:infected_biome");
        host.run("fillbiome 28 -64 28 31 -57 31 sporesrp:infected_biome");
        assertEquals("sporesrp:infected_biome", biome(30, -60, 30));
        host.run("sporesrp battle start 3");
        // The UUID is taken from the text in the last pair of parentheses on the summon's first
        // output line.
        UUID far = UUID.fromString(host.run("summon spore:knight 500 64 500").get(0).replaceAll(".*\\((.*)\\)", "$1"));
        // Intro 240 ticks, then phase 3 runs 5760 ticks and phase 4 1920 ticks of phase time.
        assertFalse(has(host.run("tick step 5990"), "enters a new phase"));
        assertTrue(sporeMobs() > 1, "waves spawned");
        assertTrue(has(host.run("tick step 30"), "[chat] The battle enters a new phase: Last Stand"));
        assertNull(TestGame.last(host, "has been purified"));
        // Phase 4 ends at 6000 + 1920 = 7920 ticks. After 6020 + 1890 = 7910 there is no victory
        // yet, and the next 30 ticks pass the end.
        host.run("tick step 1890");
        assertNull(TestGame.last(host, "has been purified"));
        List<String> out = host.run("tick step 30");
        assertTrue(has(out, "[chat] The world has been purified!"), out.toString());
        assertTrue(SporeSRPAPI.isWorldPurified(level));
        // (25, 64, 25) was inside the first infected box, and (30, -60, 30) checks the underground
        // box.
        assertEquals("minecraft:plains", biome(25, 64, 25), "the infected biome around the player is purified");
        assertEquals("minecraft:plains", biome(30, -60, 30));
        assertEquals("minecraft:air", block(0, 67, 0), "the core is used up");
        // The knight at (500, 500) is far from the battle and must still be gone.
        assertNull(level.getEntity(far), "spore mobs far away are gone too");
        assertEquals(0, sporeMobs());
        // Victory resets the 300 added points and the phase to zero.
        assertTrue(host.run("sporesrp info").get(0).contains("Evolution points: 0 | Phase: 0/10"));
        assertTrue(done("battle_complete"));
        assertFalse(done("battle_hard"));

        // Won again on Hard: battle_hard as well.
        host.run("sporesrp battle victoryeffect false");
        host.run("sporesrp difficulty hard");
        host.run("sporesrp battle start 4");
        // Starting at phase 4, 240 + 1920 = 2160 ticks ends the battle, so 2180 is enough for a
        // win on Hard.
        host.run("tick step 2180");
        host.run("sporesrp difficulty simple");
        assertTrue(done("battle_hard"));
    }

    @Test
    void wavesGrowWithDifficulty() {
        // Simple (x0.5): E = 1, so the first wave is 4 + 1 = 5; Nightmare (x2): E = 2, so 4 + 2 = 6.
        for (String[] c : new String[][] {{"simple", "5"}, {"nightmare", "6"}}) {
            host.run("sporesrp difficulty " + c[0]);
            host.run("sporesrp battle start 1");
            // 280 ticks in all, 40 past the 240-tick intro, when the first wave has spawned.
            host.run("tick step 260");
            host.run("tick step 20");
            // Every spore mob counted must belong to the wave.
            assertEquals(Long.parseLong(c[1]), sporeMobs(), c[0]);
            host.run("sporesrp battle end");
            assertEquals(0, sporeMobs(), "defeat clears the arena");
        }
        host.run("sporesrp difficulty simple");
    }

    @Test
    void nobodyAtTheBeaconLosesAfterThirtySeconds() {
        host.run("sporesrp battle start 1");
        host.run("tick step 260");
        // 30 blocks east is far enough to count as leaving the beacon.
        host.run("tp @s 30 64 0");
        List<String> out = host.run("tick step 20");
        assertTrue(has(out, "[chat] Nobody is defending the beacon! The battle is lost in 30 seconds."), out.toString());
        host.run("tp @s 0 64 0");
        out = host.run("tick step 20");
        assertTrue(has(out, "[chat] A defender has returned to the beacon."), out.toString());
        host.run("tp @s 30 64 0");
        // 580 ticks is 29 seconds away: the 5-second warning has shown and the battle is not yet
        // lost.
        out = host.run("tick step 580");
        assertTrue(has(out, "Return to the beacon: 5 seconds left."), out.toString());
        assertFalse(has(out, "battle is lost."), out.toString());
        // 40 more ticks make 31 seconds, past the 30-second limit.
        out = host.run("tick step 40");
        assertTrue(has(out, "[chat] Nobody defended the beacon. The battle is lost."), out.toString());
        assertTrue(has(out, "[chat] The purification battle has been lost."), out.toString());
        assertFalse(SporeSRPAPI.isWorldPurified(level));
    }

    @Test
    void breakingTheCoreLosesTheBattle() {
        host.run("sporesrp battle start 1");
        // (0, 67, 0) is where the admin start put the core.
        host.run("break 0 67 0");
        List<String> out = host.run("tick step 20");
        assertTrue(has(out, "[chat] The beacon or the core has been destroyed!"), out.toString());
        assertTrue(has(out, "[chat] The purification battle has been lost."), out.toString());
        assertTrue(done("battle_fail"));
    }

    @Test
    void victoryEffectPurifiesAndPurifiedWorldStaysClean() {
        host.run("sporesrp addpoints 100");
        host.run("summon spore:knight 3 64 3");
        host.run("setblock 7 66 -3 sporesrp:world_purification_core");
        // Turning the effect on purifies at once without a battle, removing the core and every
        // spore mob.
        assertTrue(has(host.run("sporesrp battle victoryeffect true"), "The world is now purified."));
        assertTrue(SporeSRPAPI.isWorldPurified(level));
        assertEquals("minecraft:air", block(7, 66, -3), "the core is removed");
        assertEquals(0, sporeMobs());
        host.run("summon spore:proto 3 64 3");
        host.run("tick step 2");
        // While the world is purified, a spore mob that joins is removed within two ticks.
        assertEquals(0, sporeMobs(), "a joining spore mob is discarded");
        host.run("sporesrp addpoints 50");
        host.run("sporesrp setphase 3");
        // Points and phase stay at zero while the world is purified.
        assertTrue(host.run("sporesrp info").get(0).contains("Evolution points: 0 | Phase: 0/10"));

        assertTrue(has(host.run("sporesrp battle victoryeffect false"), "The world is no longer purified."));
        assertFalse(SporeSRPAPI.isWorldPurified(level));
        host.run("sporesrp addpoints 50");
        // With purification off, added points count again.
        assertTrue(host.run("sporesrp info").get(0).contains("Evolution points: 50 "));
    }

    @Test
    void rightClickedCduTurnsItsAreaToPlainsUntilBroken() {
        // The desert box spans x 200 to 227 and z -12 to 11, wider than the CDU's area.
        host.run("fillbiome 200 50 -12 227 80 11 minecraft:desert");
        host.run("setblock 210 64 0 spore:cdu");
        host.run("use 210 64 0");
        host.run("tick step 2");
        assertEquals("minecraft:plains", biome(210, 64, 0));
        // (200, 50, -10) is 10 blocks off on both axes, the edge of the 21x21 area around x 210, z
        // 0.
        assertEquals("minecraft:plains", biome(200, 50, -10));
        assertEquals("minecraft:desert", biome(225, 64, 0), "outside the 21x21 area");
        // Refilled every 100 ticks.
        host.run("fillbiome 204 60 -4 215 70 3 minecraft:desert");
        // Within the next 100 ticks the CDU has turned the re-filled desert back to plains.
        host.run("tick step 100");
        assertEquals("minecraft:plains", biome(210, 64, 0));
        // Broken: no more refills.
        host.run("break 210 64 0");
        host.run("tick step 2");
        host.run("fillbiome 204 60 -4 215 70 3 minecraft:desert");
        // After the break, 200 ticks, two refill periods, leave the desert in place.
        host.run("tick step 200");
        assertEquals("minecraft:desert", biome(210, 64, 0));
        // A CDU stops on its own after 1200 ticks.
        host.run("setblock 210 64 0 spore:cdu");
        host.run("use 210 64 0");
        // After its 1200 ticks the new CDU stops, so the desert filled afterwards is not refilled.
        host.run("tick step 1200");
        host.run("fillbiome 204 60 -4 215 70 3 minecraft:desert");
        host.run("tick step 200");
        assertEquals("minecraft:desert", biome(210, 64, 0));
    }
}
