/*
 * Drives evolution points and phases on a fresh world with the default config. It checks the chat
 * replies, the written config, HUD output, the PhaseChangeEvent sequence, API results and saved
 * data. The ordered tests build on one another's points, phase and difficulty, and the last test
 * restarts the server and replaces host. hud captures what the client overlay draws by redirecting
 * System.out during renderHud.
 */
package com.cydanex.sporesrp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.cydanex.sporesrp.api.SporeSRPAPI;
import com.cydanex.sporesrp.data.DifficultyManager;
import com.cydanex.sporesrp.network.SyncEvolutionDataPacket.ClientDataHolder;
import com.cydanex.sporesrp.phase.PhaseChangeEvent;
import host.GameHost;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Evolution points and phases on a fresh world with the default config (C1, C2, E4, E5, K1-K3, S1, A1-A3, A9). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EvolutionPhaseTest {
    static GameHost host;
    static final List<String> events = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        host = TestGame.start();
        NeoForge.EVENT_BUS.addListener(PhaseChangeEvent.class, e -> events.add(e.getOldPhase() + ">" + e.getNewPhase()));
    }

    static List<String> hud() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        // System.out is swapped only around renderHud and restored in finally, so a failing render
        // cannot leave the output captured.
        System.setOut(new PrintStream(out, true));
        try {
            host.renderHud();
        } finally {
            System.setOut(old);
        }
        return out.toString().lines().toList();
    }

    static long count(String fragment) {
        return host.player.receivedMessages.stream().filter(m -> m.contains(fragment)).count();
    }

    @Test
    @Order(1)
    void infoOnFreshWorldAndNoStartBroadcast() throws Exception {
        assertEquals(List.of("[chat] Evolution points: 0 | Phase: 0/10 | Difficulty: Simple",
                "[chat] 400 more evolution points are needed for the next phase."), host.run("sporesrp info"));
        host.tick(40);
        // Forty ticks with no change of points must not announce any evolution.
        assertEquals(0, count("evolved"), host.player.receivedMessages.toString());

        // S1: the config file is written with every section and its comments.
        String toml = Files.readString(Path.of("config", "sporesrp-common.toml"));
        for (String s : new String[]{"evolution", "pools", "conversion", "adaptation", "support", "ecosystem", "mound",
                "tracking", "infected_biome", "evolution_points", "mound_support", "proto_marked_mound", "proto_skills",
                "proto_resurrection", "gastgaber_builder", "full_hivemind", "full_hivemind_skills",
                "full_hivemind_assault", "purification_battle", "hud"}) {
            assertTrue(toml.contains("[" + s + "]"), s);
        }
        // Matching a tab-indented comment line shows that the config comments are written to the
        // file too.
        assertTrue(toml.contains("eternalNightAfterPhase6 = true") && toml.contains("\t#各阶段所需点数阈值"), toml);
    }

    @Test
    @Order(2)
    void hudDrawsSyncedDataAndToggles() {
        // 600 points passes phase 1's 400, so the first frame shows the 2000 s cooldown toward the
        // next phase.
        host.run("sporesrp setpoints 600");
        List<String> frame = hud();
        assertEquals(List.of(
                "[gui] blit sporesrp:textures/gui/overlast/evolutionbar1.png at 60,8 size 40x29 uv 23,32",
                "[gui] blit sporesrp:textures/gui/overlast/evolutionbar1.png at 37,5 size 113x29 uv 0,0",
                "[gui] text \"600P\" at 10,18 color #FFFFFF",
                "[gui] text \"Cooldown: 2000 s  |  Difficulty: SIMPLE\" at 37,32 color #AAAAAA"), frame);
        host.tick(40);
        // Forty ticks are two seconds, so the countdown reads 1998 s.
        assertTrue(hud().get(3).contains("Cooldown: 1998 s"), hud().toString());

        assertEquals(List.of("[chat] Evolution HUD: OFF"), host.run("sporesrp hud off"));
        assertEquals(List.of(), hud());
        host.run("sporesrp hud on");
        assertEquals(frame.size(), hud().size());
    }

    @Test
    @Order(3)
    void thresholdsAndCooldownGate() {
        // Enough points for phase 3, but the phase-1 cooldown still runs: phase 1 stays.
        host.run("sporesrp setpoints 2000");
        List<String> info = host.run("sporesrp info");
        assertEquals("[chat] Evolution points: 2000 | Phase: 1/10 | Difficulty: Simple", info.get(0));
        // The cooldown started in the previous test and has run for 2 s. The phase stays at 1 even
        // though 2000 points passes phase 3's threshold of 1800.
        assertEquals("[chat] Enough points: the next phase unlocks in 1998 seconds.", info.get(1));

        // Forced phase 5, then down to 0 at once, then back through the unlocked phases at once.
        assertEquals("[chat] Evolution phase set to 5 (100000 points).", last(host.run("sporesrp setphase 5")));
        host.run("sporesrp setpoints 0");
        assertTrue(host.run("sporesrp info").get(0).contains("Phase: 0/10"));
        // The setphase reply above shows that phase 5's threshold is 100000.
        host.run("sporesrp setpoints 100000");
        assertTrue(host.run("sporesrp info").get(0).contains("Phase: 5/10"));
        // One first unlock per call, which starts the cooldown of phase 5.
        host.run("sporesrp addpoints 1000000");
        info = host.run("sporesrp info");
        assertEquals("[chat] Evolution points: 1100000 | Phase: 6/10 | Difficulty: Simple", info.get(0));
        assertEquals("[chat] Enough points: the next phase unlocks in 1900 seconds.", info.get(1));

        // The command parser enforces the argument bounds: addpoints needs at least 1, and
        // setphase accepts at most 10.
        assertEquals("[chat] Integer must not be less than 1, found 0", host.run("sporesrp addpoints 0").get(0));
        assertEquals("[chat] Integer must not be more than 10, found 11", host.run("sporesrp setphase 11").get(0));
        host.run("sporesrp setphase 10");
        assertEquals("[chat] The infection has reached its final phase.", host.run("sporesrp info").get(1));
        // Eternal night from phase 6 keeps the day count: day 3 at noon becomes day 3 at midnight.
        host.run("time set 78000");
        host.tick(1);
        assertEquals(List.of("[chat] The time is 3"), host.run("time query day"));
        assertEquals(List.of("[chat] The time is 18000"), host.run("time query daytime"));
    }

    @Test
    @Order(4)
    void phaseChangeRunsItsEffectsOnce() {
        host.run("sporesrp setpoints 0");
        events.clear();
        long before = count("evolved");
        // Starting from 0 points, setphase 3 announces one jump from 0 to 3, not three single
        // steps, together with phase 3's translated message.
        List<String> got = host.run("sporesrp setphase 3");
        assertEquals(List.of("[chat] The infection has evolved from phase 0 to phase 3!"),
                got.stream().filter(m -> m.contains("evolved")).toList());
        assertTrue(got.contains("[chat] " + net.minecraft.network.chat.Component.translatable("sporesrp.phase.3").getString()));
        // Ticking afterwards must neither fire the event nor broadcast again.
        host.tick(40);
        assertEquals(List.of("0>3"), events);
        assertEquals(before + 1, count("evolved"));
        List<ResourceLocation> done = host.player.getAdvancements().getDoneAdvancements();
        assertTrue(done.contains(ResourceLocation.parse("sporesrp:phase_3")), done.toString());
        // K2: the client holds the synced data.
        assertEquals(3, ClientDataHolder.getPhase());
        // setphase put the points at phase 3's threshold of 1800, and the client holds that value.
        assertEquals(1800, ClientDataHolder.getPoints());
    }

    @Test
    @Order(5)
    void apiGivesTheSameResultsAsTheCommands() {
        var level = host.server.overworld();
        assertEquals(1800, SporeSRPAPI.getEvolutionPoints(level));
        // addEvolutionPoints returns the new total, 1800 + 100.
        assertEquals(1900, SporeSRPAPI.addEvolutionPoints(level, 100));
        assertTrue(host.run("sporesrp info").get(0).contains("Evolution points: 1900 | Phase: 3/10"));
        // Phase 11 is out of range, so the call returns false, just as getPhaseThreshold(11)
        // returns -1.
        assertFalse(SporeSRPAPI.setEvolutionPhase(level, 11));
        assertTrue(SporeSRPAPI.setEvolutionPhase(level, 4));
        assertEquals(10000, SporeSRPAPI.getEvolutionPoints(level));
        assertEquals(4, SporeSRPAPI.getEvolutionPhase(level));
        assertEquals(1800, SporeSRPAPI.getPhaseThreshold(3));
        assertEquals(-1, SporeSRPAPI.getPhaseThreshold(11));
        // The API change to Hard is seen by the command, which reports Hard as already set, and
        // reaches the client as the enum name.
        assertTrue(SporeSRPAPI.setDifficulty(level, DifficultyManager.Difficulty.HARD));
        assertEquals(List.of("[chat] The difficulty is already Hard."), host.run("sporesrp difficulty hard"));
        assertFalse(SporeSRPAPI.isWorldPurified(level));
        assertEquals("HARD", ClientDataHolder.getDifficulty());
    }

    @Test
    @Order(6)
    void dataIsSavedAndReadBackOnTheNextStart() throws Exception {
        host.run("sporesrp setpoints 12345");
        // Resetting the client holder to fresh values lets the HUD check below prove that the
        // login sync delivered the saved data.
        ClientDataHolder.setEvolutionData(0, 0, "SIMPLE", -1, 0, 400);  // a fresh client
        host.tick(600);
        host = host.restartServer();
        // After the restart the save file exists, and 12345 points, phase 4 and the Hard
        // difficulty set earlier are read back.
        assertTrue(Files.exists(Path.of("world", "data", "sporesrp_world_data.dat")));
        List<String> info = host.run("sporesrp info");
        assertEquals("[chat] Evolution points: 12345 | Phase: 4/10 | Difficulty: Hard", info.get(0));
        // The login sync reaches the client of the new session.
        assertTrue(hud().contains("[gui] text \"1.23wP\" at 4,18 color #FFFFFF"), hud().toString());
        // The new session's tick count starts at 0 and its phase changes are still announced.
        host.tick(20);
        SporeSRPAPI.setEvolutionPhase(host.server.overworld(), 5);
        host.tick(20);
        assertEquals(1, count("evolved from phase 4 to phase 5"), host.player.receivedMessages.toString());
    }

    static String last(List<String> lines) {
        // An empty list yields "", so an assertion fails on the value rather than with an
        // exception.
        return lines.isEmpty() ? "" : lines.get(lines.size() - 1);
    }
}
