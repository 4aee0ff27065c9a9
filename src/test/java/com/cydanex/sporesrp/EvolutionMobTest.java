/*
 * Measures spore mob stats, projectile scaling, adaptation, eternal night and kill points on a
 * host with conversion, support and mounds disabled. The ordered tests share one world whose phase
 * and difficulty carry over: the first test leaves phase 3 at Nightmare, which the projectile test
 * relies on, and later tests move to phases 10, 5 and 6. hits records the health each command
 * takes, with @t replaced by the target's UUID.
 */
package com.cydanex.sporesrp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import host.GameHost;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Spore mobs and the evolution: stats, difficulty, adaptation, eternal night, kill points (C3, E1, E2, E6, E7, E10). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EvolutionMobTest {
    static GameHost host;

    @BeforeAll
    static void start() throws Exception {
        // No conversion, reinforcements or natural mounds: nothing random happens around the mobs.
        host = TestGame.start("[conversion]\nenableConversion = false\n[support]\nenableSupportSystem = false\n"
                + "[mound]\nenableMoundSystem = false\n");
    }

    static LivingEntity summon(String id) {
        String line = host.run("summon " + id + " 3 64 3").get(0);
        // The reply ends with a 36-character UUID and ')', so cutting from 37 characters before
        // the end up to the last character leaves the UUID.
        return (LivingEntity) host.server.overworld().getEntity(UUID.fromString(line.substring(line.length() - 37, line.length() - 1)));
    }

    static double value(LivingEntity e, net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> a) {
        return e.getAttributeValue(a);
    }

    /** The damage each of these commands deals to the entity. */
    static float[] hits(LivingEntity e, String... commands) {
        float[] taken = new float[commands.length];
        for (int i = 0; i < commands.length; i++) {
            // Health is read around each command, so each entry is the loss from that command
            // alone.
            float before = e.getHealth();
            host.run(commands[i].replace("@t", e.getUUID().toString()));
            taken[i] = before - e.getHealth();
        }
        return taken;
    }

    static int points() {
        return com.cydanex.sporesrp.api.SporeSRPAPI.getEvolutionPoints(host.server.overworld());
    }

    @Test
    @Order(1)
    void statsFollowPhaseTimesDifficulty() throws Exception {
        LivingEntity knight = summon("spore:knight");  // 50 health, 9 attack, 8 armour, 0.28 speed
        assertEquals(50, knight.getMaxHealth(), 1e-4);
        hits(knight, "damage @t 20");
        // part is the health fraction left after the 20 damage, and it must stay the same across
        // every max-health change below.
        float part = knight.getHealth() / knight.getMaxHealth();

        // Phase 3 at Simple (0.5): each bonus is half the phase's.
        host.run("sporesrp setphase 3");
        // The phase 3 health bonus is 70 % of base, halved at Simple: 50 + 17.5 = 67.5.
        assertEquals(50 + 50 * 0.7 * 0.5, knight.getMaxHealth(), 1e-4);
        assertEquals(9 + 9 * 0.45 * 0.5, value(knight, Attributes.ATTACK_DAMAGE), 1e-4);
        assertEquals(0.28 + 0.0375 * 0.5, value(knight, Attributes.MOVEMENT_SPEED), 1e-4);
        // Armour and knockback resistance are checked as fixed values, not as a base plus a halved
        // bonus.
        assertEquals(11, value(knight, Attributes.ARMOR), 1e-4);
        assertEquals(0.175, value(knight, Attributes.KNOCKBACK_RESISTANCE), 1e-4);
        assertEquals(part, knight.getHealth() / knight.getMaxHealth(), 1e-4);

        // C3: difficulty replies, and the stats are recomputed at once.
        assertEquals(List.of("[chat] Difficulty changed from Simple to Nightmare."), host.run("sporesrp difficulty nightmare"));
        // At Nightmare (2.0) the same bonus doubles: 50 + 50 × 0.7 × 2 = 120, which a knight
        // summoned later also gets.
        assertEquals(50 + 50 * 0.7 * 2, knight.getMaxHealth(), 1e-4);
        assertEquals(part, knight.getHealth() / knight.getMaxHealth(), 1e-4);
        // NIGHTMARE in capitals resolves to the current difficulty, so the command reports no
        // change.
        assertEquals(List.of("[chat] The difficulty is already Nightmare."), host.run("sporesrp difficulty NIGHTMARE"));
        assertEquals(List.of("[chat] Unknown difficulty: nosuch"), host.run("sporesrp difficulty nosuch"));
        var dispatcher = host.server.getCommands().getDispatcher();
        var suggestions = dispatcher.getCompletionSuggestions(
                dispatcher.parse("sporesrp difficulty ", host.player.createCommandSourceStack())).get();
        assertEquals(List.of("hard", "nightmare", "simple"), suggestions.getList().stream().map(s -> s.getText()).sorted().toList());

        // A mob joining now gets the stats at full health.
        LivingEntity other = summon("spore:knight");
        assertEquals(120, other.getMaxHealth(), 1e-4);
        assertEquals(120, other.getHealth(), 1e-4);
    }

    @Test
    @Order(2)
    void sporeProjectilesHitHarderByPhase() {
        LivingEntity knight = summon("spore:knight");
        LivingEntity villager = summon("minecraft:villager");
        // The arrow is owned by the knight, and the damage source names the knight as the
        // attacker, which marks the hit as a spore projectile.
        Arrow arrow = new Arrow(host.server.overworld(), knight, new ItemStack(Items.ARROW), null);
        float before = villager.getHealth();
        villager.hurt(villager.damageSources().arrow(arrow, knight), 4);
        // Phase 3 at Nightmare: 4 × (1 + 0.45 × 2).
        assertEquals(7.6, before - villager.getHealth(), 1e-4);
        // The player's arrow is not scaled.
        assertEquals(6, hits(villager, "shoot @t")[0], 1e-4);
    }

    @Test
    @Order(3)
    void adaptationGrowsPerTypeUpToItsCap() {
        // Phase 3, small mob: cap 0.05 + 0.65 × 3/10 = 0.245, so the 5 % steps stop after the fifth hit.
        LivingEntity human = summon("spore:inf_human");
        float[] small = hits(human, "damage @t 2", "damage @t 2", "damage @t 2", "damage @t 2", "damage @t 2", "damage @t 2");
        // The first hit is already 5 % lower, so dividing by 0.95 recovers the unadapted damage.
        // Hit 2 takes 10 % off, and hit 5 takes 24.5 % off, the cap rather than 25 %, so hit 6
        // equals hit 5.
        float base = small[0] / 0.95f;
        assertEquals(base * 0.90f, small[1], 1e-4);
        assertEquals(base * 0.755f, small[4], 1e-4);
        assertEquals(small[4], small[5], 1e-4);

        // Phase 10, boss mob: no cap; each physical hit takes 5 % less, fire adapts on its own.
        host.run("sporesrp setphase 10");
        LivingEntity sieger = summon("spore:sieger");
        float[] taken = hits(sieger, "damage @t 8", "damage @t 8", "damage @t 8", "damage @t 8", "damage @t 8",
                "damage @t 8 minecraft:in_fire");
        for (int k = 1; k <= 5; k++) {
            // Hit k is expected at base × (1 − 0.05k), so hit 5 lands at 75 %. A looser 1e-3
            // tolerance is used for the larger numbers.
            assertEquals(taken[0] / 0.95f * (1 - 0.05f * k), taken[k - 1], 1e-3, "hit " + k);
        }
        // The fire hit equals the first physical hit, so fire's own adaptation starts again at the
        // 5 % step.
        assertEquals(taken[0], taken[5], 1e-3);
    }

    @Test
    @Order(4)
    void eternalNightAndNoSleepFromPhase6() {
        host.run("sporesrp setphase 5");
        host.run("time set 1000");
        host.tick(1);
        // At phase 5 time still runs: one tick from 1000 gives 1001, and sleeping moves the day
        // time to 24000.
        assertEquals(List.of("[chat] The time is 1001"), host.run("time query daytime"));
        assertEquals(List.of(), host.run("sleep"));
        assertEquals(24000, host.server.overworld().getDayTime());

        host.run("sporesrp setphase 6");
        // Setting phase 6 jumps the time to 18000 at once, and a later time set is pulled back to
        // 18000 after one tick.
        assertEquals(List.of("[chat] The time is 18000"), host.run("time query daytime"));
        host.run("time set 1000");
        host.tick(1);
        assertEquals(List.of("[chat] The time is 18000"), host.run("time query daytime"));
        assertEquals("[actionbar] The infection's presence keeps you from sleeping.", host.run("sleep").get(0));
        assertEquals(18000, host.server.overworld().getDayTime());
        assertTrue(host.player.getAdvancements().getDoneAdvancements().contains(ResourceLocation.parse("sporesrp:sleep_fail")));
    }

    @Test
    @Order(5)
    void killsAddAndCostPoints() {
        // E1: a villager (20 health) killed by a spore mob at phase 0: +20 × 1.0 × 0.2.
        host.run("sporesrp setpoints 396");
        LivingEntity knight = summon("spore:knight");
        LivingEntity villager = summon("minecraft:villager");
        // The mob_attack damage credited to the knight makes this a kill by a spore mob. 396 + 4 =
        // 400 reaches phase 1.
        List<String> got = host.run("damage " + villager.getUUID() + " 100 minecraft:mob_attack by " + knight.getUUID());
        assertEquals(400, points());
        assertTrue(got.contains("[chat] The infection has evolved from phase 0 to phase 1!"), got.toString());

        // E2: the player kills a small spore mob: -10.
        LivingEntity human = summon("spore:inf_human");
        // 1000 damage by the player removes the human, so 400 − 10 = 390.
        host.run("damage " + human.getUUID() + " 1000 by @s");
        assertTrue(human.isRemoved());
        assertEquals(390, points());
        List<ResourceLocation> done = host.player.getAdvancements().getDoneAdvancements();
        assertTrue(done.contains(ResourceLocation.parse("sporesrp:first_kill")), done.toString());
    }
}
