/*
 * Tests the infected biome that mounds and protos spread around themselves and widen once per
 * minute, as set in the config. The mound system, proto-marked mounds and proto skills are turned
 * off, so only the biome spread changes the world. Biomes are stored per 4x4x4 cell, so the
 * boundary checks pick points whose cell lies clearly inside or outside the radius.
 */
package com.cydanex.sporesrp;

import static com.cydanex.sporesrp.SpreadWorld.biome;
import static com.cydanex.sporesrp.SpreadWorld.summon;
import static org.junit.jupiter.api.Assertions.assertEquals;

import host.GameHost;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** E17 infected biome around mounds and protos (biomes are set per 4×4×4 cell). */
class InfectedBiomeTest {
    static final String INFECTED = "sporesrp:infected_biome";
    static final String PLAINS = "minecraft:plains";
    static GameHost host;

    @BeforeAll
    static void start() throws Exception {
        host = TestGame.start("""
                [infected_biome]
                protoIncreaseIntervalMinutes = 1
                moundIncreaseIntervalMinutes = 1
                [mound]
                enableMoundSystem = false
                [proto_marked_mound]
                enabled = false
                [proto_skills]
                enabled = false
                """);
    }

    @AfterEach
    void clear() {
        SpreadWorld.clear(host);
    }

    @Test
    void moundInfectsItsSurroundingsAndGrowsEveryMinuteSet() {
        host.run("sporesrp setphase 6");
        summon(host, "spore:mound", 100, 64, 100);
        // A radius of 15 reaches x 115, inside the cell from 112 to 115; 118 lies in the next
        // cell, 116 to 119, which stays plains.
        host.tick(2);
        // Radius 15 around x/z, 15 up and down.
        assertEquals(INFECTED, biome(host, 100, 64, 100));
        assertEquals(INFECTED, biome(host, 115, 79, 85));
        assertEquals(INFECTED, biome(host, 85, 49, 115));
        assertEquals(PLAINS, biome(host, 118, 64, 100));
        assertEquals(PLAINS, biome(host, 100, 82, 100));
        assertEquals(PLAINS, biome(host, 100, 46, 100));
        // One minute plus a margin: the radius has grown so that the cell 120 to 123 is infected,
        // while 124 to 127 is not.
        host.tick(1200 + 42);
        assertEquals(INFECTED, biome(host, 120, 64, 100));
        assertEquals(PLAINS, biome(host, 124, 64, 100));
    }

    @Test
    void aProtoLoadedAgainKeepsItsGrownRadius() {
        host.run("sporesrp setphase 6");
        summon(host, "spore:proto", 300, 64, 300);
        host.tick(1200 + 42);
        assertEquals(INFECTED, biome(host, 339, 64, 300));
        // The world is left and opened again in the same game: the proto is unloaded and loaded.
        host = host.restartServer();
        host.tick(1200 + 42);
        assertEquals(INFECTED, biome(host, 349, 64, 300), "radius 40 grew to 50");
        assertEquals(PLAINS, biome(host, 353, 64, 300));
    }

    @Test
    void belowPhaseSixOnlyASecondProtoSpreadsAtOnceInSplitBoxes() {
        host.run("sporesrp setphase 0");
        summon(host, "spore:proto", -200, 64, 0);
        host.tick(2);
        // Below phase 6 a single proto spreads nothing.
        assertEquals(PLAINS, biome(host, -200, 64, 0));
        summon(host, "spore:proto", -200, 64, 200);
        host.tick(3);
        // 61×31×61 blocks: more than one fillbiome may change, so the corners show the split boxes ran.
        assertEquals(INFECTED, biome(host, -230, 49, 170));
        assertEquals(INFECTED, biome(host, -170, 79, 230));
        assertEquals(PLAINS, biome(host, -167, 64, 200));
        // The first proto still has no biome around it.
        assertEquals(PLAINS, biome(host, -200, 64, 0));
    }
}
