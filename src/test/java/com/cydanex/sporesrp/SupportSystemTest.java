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

/** E11 support reinforcements with the spawn-position search. One game; each test clears its mobs. */
class SupportSystemTest {
    // Chance = (0 + phase × 0.1) × level multiplier: none at phase 0 or for small mobs, certain for
    // the others at phase 10. Every extra roll succeeds. The medium pool also lists an organoid and a boss.
    static final String CONFIG = """
            [pools]
            small = ["spore:inf_human"]
            medium = ["spore:knight", "spore:mound", "spore:sieger"]
            [support]
            supportBaseChance = 0.0
            supportPhaseIncrement = 0.1
            supportLevelMultipliers = [0.0, 1.0, 1.0, 1.0]
            supportMoundChance = 1.0
            supportSameLevelChance = 1.0
            supportSecondLowerChance = 1.0
            supportScentChance = 1.0
            [mound]
            enableMoundSystem = false
            [proto_marked_mound]
            enabled = false
            [proto_skills]
            enabled = false
            """;
    static GameHost host;

    @BeforeAll
    static void start() throws Exception {
        host = TestGame.start(CONFIG);
    }

    @AfterEach
    void clear() {
        SpreadWorld.clear(host);
    }

    static void hit(LivingEntity victim, LivingEntity attacker) {
        // The attacker is given by UUID, so it is a living mob and the support call can fire.
        host.run("damage " + victim.getUUID() + " 1 by " + attacker.getUUID());
    }

    /** Every spore mob but the victim, each 10-15 blocks away (block centres: ±0.75) at the given height. */
    static List<LivingEntity> reinforcements(LivingEntity victim, double y) {
        List<LivingEntity> found = all(host, "spore:");
        found.remove(victim);
        for (LivingEntity e : found) {
            double d = SpreadWorld.flatDistance(e, victim);
            // Exact Y: every reinforcement must stand on the ground at that height.
            assertTrue(d >= 9.25 && d <= 15.75 && e.getY() == y, e + " at " + d);
        }
        return found;
    }

    @Test
    void knightHitByZombieCallsHelpOnceUntilCooldownEnds() {
        host.run("sporesrp setphase 10");
        // The .5 coordinates put each mob at a block centre, which the distance bounds assume.
        LivingEntity knight = summon(host, "spore:knight", 0.5, 64, 20.5);
        LivingEntity zombie = summon(host, "minecraft:zombie", 0.5, 64, 22.5);
        hit(knight, zombie);
        // Two of the lower (small) pool, one same-level knight (organoid and boss filtered), a mound, a scent.
        assertEquals(5, reinforcements(knight, 64).size());
        assertEquals(2, all(host, "spore:inf_human").size());
        assertEquals(2, all(host, "spore:knight").size());
        assertEquals(1, all(host, "spore:mound").size());
        assertEquals(1, all(host, "spore:scent").size());

        // This hit is inside the cooldown, and so is the one after 499 ticks.
        hit(knight, zombie);
        host.tick(499);
        hit(knight, zombie);
        assertEquals(5, reinforcements(knight, 64).size());
        // At 500 ticks the cooldown is over, so the next hit brings two more of the small pool.
        host.tick(1);
        hit(knight, zombie);
        assertEquals(4, all(host, "spore:inf_human").size());
        assertEquals(1, all(host, "spore:mound").size(), "a mound is already within 15");
    }

    @Test
    void chanceFollowsPhaseAndLevelAndNeedsALivingAttacker() {
        host.run("sporesrp setphase 0");
        LivingEntity knight = summon(host, "spore:knight", 40.5, 64, 0.5);
        LivingEntity small = summon(host, "spore:inf_human", 40.5, 64, 4.5);
        LivingEntity zombie = summon(host, "minecraft:zombie", 42.5, 64, 0.5);
        // At phase 0 the chance is 0.
        hit(knight, zombie);
        host.run("sporesrp setphase 10");
        // A hit with no attacker calls nothing, even at phase 10.
        host.run("damage " + knight.getUUID() + " 1");
        // Small mobs have a level multiplier of 0.
        hit(small, zombie);
        assertEquals(2, all(host, "spore:").size());
        // The small mob stands 4 blocks away, which would fail the 10-15 check in
        // reinforcements().
        small.discard();
        hit(knight, zombie);
        assertEquals(5, reinforcements(knight, 64).size());
    }

    @Test
    void protoCallsVervasInstead() {
        host.run("sporesrp setphase 10");
        LivingEntity proto = summon(host, "spore:proto", 200.5, 64, 0.5);
        hit(proto, summon(host, "minecraft:zombie", 203.5, 64, 0.5));
        // Three vervas take the place of the two small mobs and the same-level one.
        assertEquals(5, reinforcements(proto, 64).size());
        assertEquals(3, all(host, "spore:verva").size());
        assertEquals(1, all(host, "spore:mound").size());
        assertEquals(1, all(host, "spore:scent").size());
    }

    @Test
    void reinforcementsNeedGroundWithinReach() {
        host.run("sporesrp setphase 10");
        LivingEntity zombie = summon(host, "minecraft:zombie", -100.5, 64, 0.5);
        // Hanging in the air: no spot with solid ground below is found.
        LivingEntity floating = summon(host, "spore:knight", -100.5, 100, 0.5);
        hit(floating, zombie);
        assertEquals(1, all(host, "spore:").size());
        floating.discard();
        // Sunk one block into the ground: the spot above is taken.
        LivingEntity buried = summon(host, "spore:knight", -100.5, 63, 40.5);
        hit(buried, zombie);
        assertEquals(5, reinforcements(buried, 64).size());
    }
}
