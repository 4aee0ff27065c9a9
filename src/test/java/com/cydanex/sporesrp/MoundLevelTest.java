package com.cydanex.sporesrp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.cydanex.sporesrp.api.SporeSRPAPI;
import host.GameHost;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** E13 mound levels and support, C5 the mound command, A6 the API. One game; each test cleans up its spore mobs. */
class MoundLevelTest {
    static GameHost host;

    @BeforeAll
    static void start() throws Exception {
        // No natural mounds. Level 1 keeps its default; level 2 sends exactly 2 small mobs (min = max), level 3
        // exactly 8 with a 1 s cooldown; level 4's line does not parse, so level 4 has no rule.
        host = TestGame.start("[mound]\nenableMoundSystem = false\n[mound_support]\nsupportConfigs = [\"1:15:0:0:0:0:250:1\", \"2:20:2:2:0:0:15:0\", "
                + "\"3:30:8:8:0:0:1:0\", \"4:x:0:0:2:3:15:0\"]\n");
    }

    @AfterEach
    void clear() {
        // Tests move the player, so it is put back at the origin.
        for (Entity e : all("spore:")) e.discard();
        host.run("tp @s 0 64 0");
        host.tick(1);
    }

    /**
     * Unlike GastgaberBuilderTest.all, this also keeps entities that are not LivingEntity.
     */
    static List<Entity> all(String idPrefix) {
        List<Entity> found = new ArrayList<>();
        for (Entity e : host.server.overworld().getEntities().getAll()) {
            if (e.isAlive() && BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString().startsWith(idPrefix)) found.add(e);
        }
        return found;
    }

    static LivingEntity summonMound(int x, int z) {
        host.run("summon spore:mound " + x + " 64 " + z);
        // The last mound listed is taken as the one just summoned.
        return (LivingEntity) all("spore:mound").get(all("spore:mound").size() - 1);
    }

    @Test
    void moundCommandShowsAndSetsLevelAsTheApi() {
        assertEquals(List.of("[chat] No mound found nearby."), host.run("sporesrp mound info"));
        LivingEntity mound = summonMound(3, 0);
        assertEquals(List.of("[chat] Mound level: 1"), host.run("sporesrp mound info"));
        assertEquals(List.of("[chat] Mound level changed from 1 to 3."), host.run("sporesrp mound setlevel 3"));
        assertEquals(3, mound.getPersistentData().getInt("Sporesrp_Mound_Level"));
        assertEquals(3, SporeSRPAPI.getMoundLevel(mound));
        // Out of 1..4: the command refuses the argument, the API returns false; nothing changes.
        assertTrue(host.run("sporesrp mound setlevel 9").get(0).contains("must not be more than 4"));
        assertFalse(SporeSRPAPI.setMoundLevel(mound, 0));
        assertTrue(SporeSRPAPI.setMoundLevel(mound, 2));
        assertEquals(2, mound.getPersistentData().getInt("Sporesrp_Mound_Level"));
        assertEquals(List.of("[chat] Mound level: 2"), host.run("sporesrp mound info"));
        // Out of the 6-block reach again.
        host.run("tp @s 20 64 0");
        assertEquals(List.of("[chat] No mound found nearby."), host.run("sporesrp mound setlevel 4"));
        // The mound under the crosshair wins over a nearer one beside the player.
        host.run("tp @s 0 64 0");
        LivingEntity aimed = summonMound(0, 5);
        LivingEntity nearer = summonMound(-3, 0);
        // Looking 13 degrees down lines the crosshair up with the mound 5 blocks ahead. The
        // finally block restores the pitch for later tests.
        host.player.setXRot(13);
        try {
            assertEquals(List.of("[chat] Mound level changed from 1 to 3."), host.run("sporesrp mound setlevel 3"));
        } finally {
            host.player.setXRot(0);
        }
        assertEquals(3, SporeSRPAPI.getMoundLevel(aimed));
        assertEquals(1, SporeSRPAPI.getMoundLevel(nearer));
    }

    @Test
    void moundGainsALevelEveryFiveMinutesUpToFour() {
        // Far from the player, so no support spawns meanwhile.
        LivingEntity mound = summonMound(300, 300);
        // 6000 ticks is five minutes, so one tick short leaves it at level 1.
        host.tick(5999);
        assertEquals(1, SporeSRPAPI.getMoundLevel(mound));
        host.tick(1);
        assertEquals(2, SporeSRPAPI.getMoundLevel(mound));
        assertEquals(2, mound.getPersistentData().getInt("Sporesrp_Mound_Level"));
        host.tick(6000 * 3);
        // Three more intervals would reach 5, so this checks the cap at 4.
        assertEquals(4, SporeSRPAPI.getMoundLevel(mound));
        assertEquals(4, mound.getPersistentData().getInt("Sporesrp_Mound_Level"));
    }

    @Test
    void levelTwoMoundSendsTwoSmallMobsWhileNoOtherFungusIsNear() {
        LivingEntity mound = summonMound(8, 0);
        host.run("tp @s 4 64 0");
        SporeSRPAPI.setMoundLevel(mound, 2);
        host.tick(40);
        List<Entity> spawned = all("spore:inf_");
        assertEquals(2, spawned.size(), spawned.toString());
        // The mobs appear at the mound's block.
        for (Entity e : spawned) assertEquals(mound.blockPosition(), e.blockPosition());
        // While they stand there (non-organoid fungi) the mound sends nothing more.
        host.tick(600);
        assertEquals(2, all("spore:inf_").size());
        for (Entity e : spawned) e.discard();
        host.tick(40);
        // Once they are gone, the mound sends two more within 40 ticks.
        assertEquals(2, all("spore:inf_").size());
    }

    @Test
    void levelOneMoundSendsAScentToAPlayerInRange() {
        LivingEntity mound = summonMound(0, 30);
        host.tick(80);
        assertTrue(all("spore:scent").isEmpty(), "player 30 blocks away is beyond level 1's 15");
        host.run("tp @s 0 64 20");
        host.tick(40);
        assertEquals(1, all("spore:scent").size());
        // The scent appears at the mound's block.
        assertEquals(mound.blockPosition(), all("spore:scent").get(0).blockPosition());
    }

    @Test
    void supportRulesComeFromTheConfigLines() {
        LivingEntity mound = summonMound(8, 0);
        host.run("tp @s 4 64 0");
        SporeSRPAPI.setMoundLevel(mound, 3);
        host.tick(40);
        // The minimum is certain: all 8.
        assertEquals(8, all("spore:inf_").size());
        for (Entity e : all("spore:inf_")) e.discard();
        // "1" seconds is 20 ticks, so the next scan sends them again.
        host.tick(40);
        assertEquals(8, all("spore:inf_").size());
        for (Entity e : all("spore:inf_")) e.discard();
        SporeSRPAPI.setMoundLevel(mound, 4);
        // With no rule for level 4, only the mound itself is left under "spore:".
        host.tick(400);
        assertEquals(1, all("spore:").size(), "no rule for level 4: " + all("spore:"));
    }

    @Test
    void moundAgesOnAfterARestartFromALongerSession() {
        LivingEntity mound = summonMound(300, 300);
        // Level 2 comes at 6000, and the session runs 3000 ticks past it.
        host.tick(6000 + 3000);
        assertEquals(2, SporeSRPAPI.getMoundLevel(mound));
        // The tick count starts at 0 again, the level-up tick kept for the mound does not.
        host = host.restartServer();
        // 6001 ticks is enough for one full interval after the restart.
        host.tick(6001);
        assertEquals(3, SporeSRPAPI.getMoundLevel((LivingEntity) all("spore:mound").get(0)));
    }
}
