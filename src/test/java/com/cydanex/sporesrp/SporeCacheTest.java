/*
 * Exercises the mod's entity caches in one shared game, started with the proto's own mound, skill
 * and resurrection features off and every gastgaber a builder. The tests run in a fixed order
 * because they depend on each other: the first leaves a proto entry behind that the third relies
 * on, and the third logs the player out, so it has to run last. Each test summons mobs through the
 * console and advances ticks through the host. It then compares the `sporesrp cache` reply and the
 * SporeSRPAPI lists with what it expects.
 */
package com.cydanex.sporesrp;

import static com.cydanex.sporesrp.SpreadWorld.summon;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.cydanex.sporesrp.api.SporeSRPAPI;
import com.cydanex.sporesrp.util.SporeEntityCache;
import host.GameHost;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** E18 cache bookkeeping, C4 `sporesrp cache`, A4 classification, A8 cached lists, CacheCleaner (last: the player logs out). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SporeCacheTest {
    /**
     * Started once in start() and never restarted, so cache state carries over from one test to
     * the next.
     */
    static GameHost host;
    static ServerLevel level;

    @BeforeAll
    static void start() throws Exception {
        // Nothing of the protos' own (mounds, skills, last stand) interferes; every gastgaber is a builder.
        host = TestGame.start("""
                [proto_marked_mound]
                enabled = false
                [proto_skills]
                enabled = false
                [proto_resurrection]
                enabled = false
                [gastgaber_builder]
                spawnChance = 1.0
                """);
        level = host.server.overworld();
    }

    /**
     * Discards the mobs as if they were unloaded, not killed, so their cache entries can outlive
     * them; the third test counts on this.
     */
    @AfterEach
    void clear() {
        SpreadWorld.clear(host);
    }

    static List<String> cache() {
        List<String> lines = host.run("sporesrp cache");
        return lines.subList(1, 6);
    }

    /**
     * Mounds, bosses and builders are fixed at one each because the only test comparing with these
     * lines summons exactly one mound, one sieger and one gastgaber.
     */
    static List<String> counts(int protos, int protosAlive, int largeCached, int largeAlive) {
        return List.of("[chat] Protos: " + protos + " cached, " + protosAlive + " alive here",
                "[chat] Mounds: 1 cached, 1 alive here",
                "[chat] Large mobs: " + largeCached + " cached, " + largeAlive + " alive here",
                "[chat] Bosses: 1 cached, 1 alive here",
                "[chat] Builders: 1 cached, 1 alive here");
    }

    @Test
    @Order(1)
    void cacheCommandAndApiFollowJoinsDeathsAndRefreshes() {
        // Apart, and the builder beyond its call radius, so nothing eats or calls anything.
        LivingEntity proto = summon(host, "spore:proto", 100, 64, 0);
        LivingEntity inquisitor = summon(host, "spore:inquisitor", 104, 64, 0);
        summon(host, "spore:inquisitor", 108, 64, 0);
        summon(host, "spore:sieger", 112, 64, 0);
        LivingEntity mound = summon(host, "spore:mound", 116, 64, 0);
        summon(host, "spore:knight", 120, 64, 0);
        LivingEntity builder = summon(host, "spore:gastgaber", 300, 64, 0);
        assertTrue(SporeSRPAPI.getAliveProtos(level).isEmpty(), "lists are rebuilt every 40 ticks");
        host.tick(40);
        // The two inquisitors make the two large mobs and the sieger is the one boss; the knight
        // is counted in none of the five lines.
        assertEquals(counts(1, 1, 2, 2), cache());
        assertEquals(List.of(proto), SporeSRPAPI.getAliveProtos(level));
        assertEquals(List.of(mound), SporeSRPAPI.getAliveMounds(level));
        assertEquals(2, SporeSRPAPI.getAliveLargePools(level).size());
        assertEquals(1, SporeSRPAPI.getAliveBosses(level).size());
        assertEquals(List.of(builder), SporeSRPAPI.getAliveBuilders(level));

        // A large mob's death waits for the refresh; a proto's leaves the primary cache at once.
        host.run("kill " + inquisitor.getUUID());
        host.run("kill " + proto.getUUID());
        // Right after the kills, protos show 0 cached but still 1 alive here until the next
        // refresh, while both large counts stay at 2.
        assertEquals(counts(0, 1, 2, 2), cache());
        host.tick(40);
        // Forty ticks later the refresh drops the dead proto from the alive list and the dead
        // inquisitor from both large counts.
        assertEquals(counts(0, 0, 1, 1), cache());
        assertTrue(SporeSRPAPI.getAliveProtos(level).isEmpty());
    }

    @Test
    @Order(2)
    void apiClassifiesByNamespaceAndPool() {
        // Levels match ids by index; the zombie at index 0 is the only id for which isSporeEntity
        // must be false (i > 0), and inf_human and scent report level 0 just as the zombie does.
        String[] ids = {"minecraft:zombie", "spore:inf_human", "spore:knight", "spore:inquisitor", "spore:proto", "spore:sieger", "spore:scent"};
        int[] levels = {0, 0, 1, 2, 2, 3, 0};
        for (int i = 0; i < ids.length; i++) {
            // Spaced 4 blocks apart along x, so no two mobs share a spot.
            LivingEntity e = summon(host, ids[i], 50 + 4 * i, 64, 50);
            assertEquals(i > 0, SporeSRPAPI.isSporeEntity(e), ids[i]);
            assertEquals(levels[i], SporeSRPAPI.getInfectedLevel(e), ids[i]);
        }
        assertFalse(SporeSRPAPI.isSporeEntity(null));
    }

    @Test
    @Order(3)
    void cleanerPrunesUnloadedEntriesEveryTwelveThousandTicks() {
        LivingEntity proto = summon(host, "spore:proto", 300, 64, 300);
        host.tick(40);
        // The refresh keeps the entry of the proto removed (as if unloaded) after the test before.
        assertEquals(2, SporeEntityCache.getProtoCacheSize());
        // With nobody online the 40-tick refresh stops; the cleaner still runs.
        host.server.getPlayerList().remove(host.player);
        proto.discard();
        // Advances the server to tick 11999, so the cleaner's run at tick 12000 has not happened
        // yet and both removed entries are still counted.
        host.tick(11999 - host.server.getTickCount());
        assertEquals(2, SporeEntityCache.getProtoCacheSize());
        // The one tick that reaches 12000 runs the cleaner, which prunes both unloaded entries
        // even with no player online.
        host.tick(1);
        assertEquals(0, SporeEntityCache.getProtoCacheSize());
    }
}
