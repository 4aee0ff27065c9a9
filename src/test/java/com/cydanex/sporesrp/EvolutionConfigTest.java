/*
 * Starts a host on an edited config: new phase thresholds, a 1 s first cooldown, and marked
 * mounds, proto skills, mounds and infected biomes disabled. Every PhaseChangeEvent is recorded as
 * "old>new". The ordered tests check the edited thresholds, a delayed phase unlock, periodic
 * points from a live proto, and the rewrite and reset of the other mod's configs. The last test
 * deletes the config files.
 */
package com.cydanex.sporesrp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.cydanex.sporesrp.api.SporeSRPAPI;
import com.cydanex.sporesrp.network.SyncEvolutionDataPacket.ClientDataHolder;
import com.cydanex.sporesrp.phase.PhaseChangeEvent;
import host.GameHost;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** A game started on an edited config: edited thresholds, a 1 s cooldown, periodic points, the other mod's configs (S1-S3, E3, E4, C6). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EvolutionConfigTest {
    static GameHost host;
    static final List<String> events = new ArrayList<>();

    @BeforeAll
    static void start() throws Exception {
        host = TestGame.start("[evolution]\nphaseThresholds = [0, 100, 200, 1800, 10000, 100000, 500000, 1000000, 10000000, 50000000, 100000000]\n"
                + "phaseUpgradeCooldownSeconds = [1, 2400, 2350, 2250, 2100, 1900, 1850, 1850, 1900, 6000]\n"
                + "[proto_marked_mound]\nenabled = false\n[proto_skills]\nenabled = false\n"
                + "[mound]\nenableMoundSystem = false\n[infected_biome]\nenableInfectedBiome = false\n");
        // The listener stays registered for the whole run, so tests clear events before each
        // check.
        NeoForge.EVENT_BUS.addListener(PhaseChangeEvent.class, e -> events.add(e.getOldPhase() + ">" + e.getNewPhase()));
    }

    static int points() {
        return SporeSRPAPI.getEvolutionPoints(host.server.overworld());
    }

    @Test
    @Order(1)
    void editedThresholdsAreUsed() throws Exception {
        // The edited phase-1 threshold is 100, so a world at 0 points needs 100 more.
        assertEquals("[chat] 100 more evolution points are needed for the next phase.", host.run("sporesrp info").get(1));
        String toml = Files.readString(Path.of("config", "sporesrp-common.toml"));
        assertTrue(toml.contains("phaseThresholds = [0, 100, 200, 1800,") && toml.contains("[hud]"), toml);
    }

    @Test
    @Order(2)
    void phaseUnlockedWhenTheCooldownEndsRunsItsEffects() {
        host.run("sporesrp setpoints 250");  // phase 1 only, phase 2 waits 1 s
        assertEquals(1, ClientDataHolder.getPhase());
        events.clear();
        // 25 ticks cover the 1 s wait of 20 ticks. Exactly one 1>2 event and one broadcast must
        // follow, and the client-side phase must be synced to 2.
        host.tick(25);
        assertEquals(List.of("1>2"), events);
        assertEquals(1, host.player.receivedMessages.stream()
                .filter(m -> m.equals("[chat] The infection has evolved from phase 1 to phase 2!")).count());
        assertEquals(2, ClientDataHolder.getPhase());
        assertTrue(host.run("sporesrp info").get(0).contains("Evolution points: 250 | Phase: 2/10"));
    }

    @Test
    @Order(3)
    void liveProtosAddPeriodicPoints() {
        host.run("summon spore:proto 10 64 0");
        // Points are read just before ticking, so the check measures only what the 1200 ticks add.
        int before = points();
        host.tick(1200);
        // One proto at phase 2: 1500 × 0.3.
        assertEquals(before + 450, points());
    }

    @Test
    @Order(4)
    void otherModsConfigsRewrittenOnceThenReset() throws Exception {
        Path config = Path.of("config");
        String startup = Files.readString(config.resolve("spore-startup.toml"));
        // The mound ageing cooldown in the other mod's startup config is rewritten from 6000 to
        // 300, and the original is kept in a .bak copy.
        assertTrue(startup.contains("\"Sets Mound Ageing Cooldown\" = 300"), startup);
        assertTrue(Files.readString(config.resolve("spore-startup.toml.bak")).contains("\"Sets Mound Ageing Cooldown\" = 6000"));
        String common = Files.readString(config.resolve("spore-common.toml"));
        assertTrue(common.contains("\"Reconstructed Mind Block kills\" = 150") && common.contains("\"Biomass Lump minimal kills\" = 0"));
        assertTrue(Files.exists(config.resolve("spore-common.toml.bak")));
        // A marker file is left for each of the two rewrites.
        assertTrue(Files.exists(config.resolve("sporesrp_mound_modified.marker")));
        assertTrue(Files.exists(config.resolve("sporesrp_sporedata_modified.marker")));

        // The five deleted files are the names checked below; the .bak copies are not among them.
        assertEquals(List.of("[chat] Deleted 5 config file(s).", "[chat] Restart the game to create the default config again."),
                host.run("sporesrp reset_config"));
        for (String name : new String[]{"sporesrp_mound_modified.marker", "sporesrp_sporedata_modified.marker",
                "spore-startup.toml", "spore-common.toml", "sporesrp-common.toml"}) {
            assertFalse(Files.exists(config.resolve(name)), name);
        }
        // With those files gone, a second reset finds nothing to delete.
        assertEquals(List.of("[chat] There are no config files to delete."), host.run("sporesrp reset_config"));
    }
}
