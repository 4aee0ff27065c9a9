/*
 * Checks the sporesrp advancements on a running game host: how many load, whether their titles are
 * translated, and which advancements each trigger announces. The tests run in @Order sequence and
 * share one host and player, so kill counts, deaths and phases carry over, and each expectation
 * depends on what earlier tests already granted.
 */
package com.cydanex.sporesrp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import host.GameHost;
import net.minecraft.advancements.AdvancementHolder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The sporesrp:* advancements (E30): what the player is announced after each trigger, each once. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AdvancementTest {
    static GameHost host;

    @BeforeAll
    static void start() throws Exception {
        host = TestGame.start();
    }

    /** The advancements announced to the player while the line ran. */
    static List<String> granted(String line) {
        return host.run(line).stream().filter(m -> m.contains(" has made the advancement "))
                .map(m -> m.substring(m.indexOf('[', 1) + 1, m.length() - 1)).toList();
    }

    /** Summons the type, then the player kills it; returns the advancements announced. */
    static List<String> kill(String type) {
        String reply = host.run("summon " + type + " 3 64 3").get(0);
        // The summon reply ends with the new entity's UUID in parentheses. That UUID is the damage
        // target, and the 10000 damage is credited to the player so the kill counts as theirs.
        return granted("damage " + reply.substring(reply.lastIndexOf('(') + 1, reply.length() - 1) + " 10000 by @s");
    }

    @Test
    @Order(1)
    void allLoadedWithTranslatedTitles() {
        List<AdvancementHolder> ours = host.server.getAdvancements().getAllAdvancements().stream()
                .filter(a -> a.id().getNamespace().equals("sporesrp")).toList();
        // Only the sporesrp namespace is counted; a title that still contains "advancements."
        // means its translation key was not resolved.
        assertEquals(37, ours.size());
        for (AdvancementHolder a : ours) {
            assertFalse(a.value().name().orElseThrow().getString().contains("advancements."), a.id().toString());
        }
    }

    @Test
    @Order(2)
    void survivalCountsGameTicks() {
        assertEquals(List.of(), granted("tick step 23980"));
        // Nothing is granted during the first 23980 stepped ticks; the grant comes within the
        // final 20 of 24000.
        assertEquals(List.of("Still Breathing"), granted("tick step 20"));
    }

    @Test
    @Order(3)
    void killsGrantByCountAndPool() {
        assertEquals(List.of("First Blood", "Small Fry"), kill("spore:inf_human"));
        // Kills 2 to 9 grant nothing, the tenth grants the count-based pair, and the eleventh
        // grants nothing because each advancement is granted once.
        for (int i = 2; i < 10; i++) {
            assertEquals(List.of(), kill("spore:inf_human"));
        }
        assertEquals(List.of("Exterminator", "Pest Control"), kill("spore:inf_human"));
        assertEquals(List.of(), kill("spore:inf_human"));
        // A Proto counts in its own pool, not in the large one it is listed in.
        assertEquals(List.of("Severed Mind"), kill("spore:proto").stream().filter(t -> !t.equals("The Mind Behind")).toList());
        assertEquals(List.of("Giant Slayer"), kill("spore:inquisitor"));
        assertEquals(List.of("Middle Ground"), kill("spore:braiomil"));
        assertEquals(List.of("Boss Fight"), kill("spore:sieger"));
        // Kills by no player count nothing.
        host.run("summon spore:inf_husk 3 64 3");
        assertEquals(List.of(), granted("kill @e[type=spore:inf_husk]"));
    }

    @Test
    @Order(4)
    void deathsPhasesSleepAndCores() {
        assertEquals(List.of("Host Body"), granted("damage @s 1000"));
        assertEquals(List.of(), granted("damage @s 1000"));

        assertEquals(List.of("Outbreak", "Eternal Night"), granted("sporesrp setphase 6"));
        assertEquals(List.of("No Rest"), granted("sleep"));
        assertEquals(List.of(), granted("sleep"));

        assertEquals(List.of("A Glimmer of Hope"), granted("pickup sporesrp:world_purification_core"));
        assertEquals(List.of("Core of the Mind"), granted("craft sporesrp:mind_core"));
        assertEquals(List.of(), granted("pickup sporesrp:mind_core"));
        assertEquals(List.of(), granted("craft sporesrp:world_purification_core"));
        assertTrue(host.player.getAdvancements().getDoneAdvancements().toString().contains("sporesrp:core_obtain"));
    }
}
