/*
 * Checks natural mound spawning on one game whose mound base chance is 1.0, so only the per-pass
 * cap limits it. At phase 1 a mound rises on the ground near a spore mob close to the player and
 * stays. At phase 0, or with the mob far from the player, none appears.
 */
package com.cydanex.sporesrp;

import static com.cydanex.sporesrp.SpreadWorld.all;
import static com.cydanex.sporesrp.SpreadWorld.summon;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import host.GameHost;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** E12 natural mounds. The chance is capped at 0.5 per pass, so tests wait a bounded number of passes. */
class NaturalMoundTest {
    static GameHost host;

    @BeforeAll
    static void start() throws Exception {
        host = TestGame.start("[mound]\nspawnBaseChance = 1.0\n");
    }

    @AfterEach
    void clear() {
        SpreadWorld.clear(host);
    }

    @Test
    void moundRisesNearASporeMobNearThePlayer() {
        host.run("sporesrp setphase 1");
        LivingEntity knight = summon(host, "spore:knight", 5.5, 64, 0.5);
        // A pass every 100 ticks; 60 passes at 0.5 each.
        for (int pass = 0; pass < 60 && all(host, "spore:mound").isEmpty(); pass++) host.tick(100);
        List<LivingEntity> mounds = all(host, "spore:mound");
        assertEquals(1, mounds.size());
        LivingEntity mound = mounds.get(0);
        // Both axis offsets must be within 16 blocks of the knight, so the allowed area is a
        // square, not a circle.
        assertTrue(Math.abs(mound.getX() - knight.getX()) <= 16 && Math.abs(mound.getZ() - knight.getZ()) <= 16);
        // On the ground: air at its spot, stone below.
        assertEquals(64.0, mound.getY());
        // The absolute value makes the block-centre check work on both sides of zero: -3.5 % 1 is
        // -0.5, which becomes 0.5.
        assertEquals(0.5, Math.abs(mound.getX() % 1));
        // Thirty more passes must leave the count at exactly one.
        host.tick(3000);
        assertEquals(1, all(host, "spore:mound").size());
    }

    @Test
    void noMoundAtPhaseZeroOrAwayFromPlayers() {
        host.run("sporesrp setphase 0");
        summon(host, "spore:knight", 5.5, 64, 0.5);
        host.tick(3000);
        host.run("sporesrp setphase 1");
        summon(host, "spore:knight", 100.5, 64, 0.5);
        // At x 60 the player is 40 blocks from the new knight and 54.5 from the first one, which
        // is now also at phase 1.
        host.run("tp @s 60 64 0");
        host.tick(3000);
        host.run("tp @s 0 64 0");
        assertTrue(all(host, "spore:mound").isEmpty());
    }
}
