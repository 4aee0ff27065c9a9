/*
 * Checks how the infection spreads among ordinary mobs in one shared game. It covers the hidden
 * marker effect that tracks the phase, the conversion of a victim hit or killed by a spore mob
 * into the pool its max health selects, and a player killed by a spore rising as a gastgaber. The
 * config gives each pool one mob and sets the health bands so a cow lands in medium and a villager
 * in large. It also makes the chance certain from phase 1 once the health condition holds. Each
 * test sets its own phase with `sporesrp setphase`, spawns its mobs through SpreadWorld and counts
 * the spore mobs alive afterwards.
 */
package com.cydanex.sporesrp;

import static com.cydanex.sporesrp.SpreadWorld.all;
import static com.cydanex.sporesrp.SpreadWorld.summon;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import host.GameHost;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** E8 tracking marker, E9 infection conversion, E19 death to Gastgaber. One game; each test clears its mobs. */
class SpreadMobTest {
    // One mob per pool; the bands put a 10 HP cow in medium and a 20 HP villager in large.
    // The chance is phase × 1.0, so any phase from 1 converts once the health allows it.
    static final String CONFIG = """
            [pools]
            small = ["spore:inf_human"]
            medium = ["spore:knight"]
            large = ["spore:inquisitor"]
            boss = ["spore:sieger"]
            [conversion]
            smallMaxHp = 10.0
            mediumMaxHp = 20.0
            largeMaxHp = 20.0
            baseFactor = 1.0
            maxChance = 1.0
            [mound]
            enableMoundSystem = false
            """;
    static GameHost host;
    /**
     * Looked up once in start(); orElseThrow fails the whole class if spore:marker is not
     * registered.
     */
    static Holder<MobEffect> marker;

    @BeforeAll
    static void start() throws Exception {
        host = TestGame.start(CONFIG);
        marker = BuiltInRegistries.MOB_EFFECT.getHolder(ResourceLocation.parse("spore:marker")).orElseThrow();
    }

    @AfterEach
    void clear() {
        SpreadWorld.clear(host);
    }

    @Test
    void markerFollowsThePhase() {
        host.run("sporesrp setphase 0");
        // At phase 0 a newly summoned spore mob gets no marker.
        LivingEntity early = summon(host, "spore:knight", 3, 64, 3);
        assertFalse(early.hasEffect(marker));

        // Raising the phase also updates the knight summoned before it, not only new spawns: the
        // amplifier equals the phase.
        host.run("sporesrp setphase 4");
        assertEquals(4, early.getEffect(marker).getAmplifier());
        LivingEntity late = summon(host, "spore:knight", 5, 64, 3);
        assertEquals(4, late.getEffect(marker).getAmplifier());
        // The marker is applied with particles hidden.
        assertFalse(late.getEffect(marker).isVisible());
        LivingEntity zombie = summon(host, "minecraft:zombie", 7, 64, 3);
        assertFalse(zombie.hasEffect(marker));

        // Lowering the phase to 2 resets the amplifier to 2, and phase 0 removes the effect from
        // both knights.
        host.run("sporesrp setphase 2");
        assertEquals(2, early.getEffect(marker).getAmplifier());
        host.run("sporesrp setphase 0");
        assertFalse(early.hasEffect(marker));
        assertFalse(late.hasEffect(marker));
    }

    @Test
    void sporeHitsConvertAWeakenedVillagerAndAddPoints() {
        host.run("sporesrp setphase 5");
        LivingEntity villager = summon(host, "minecraft:villager", 3, 64, 3);
        summon(host, "spore:knight", 3, 64, 5);
        String hit = "damage " + villager.getUUID() + " ";
        String byKnight = " by @e[type=spore:knight,limit=1]";
        // Phase 5: only at or below half health (health before the hit).
        host.run(hit + 1 + byKnight);
        host.run(hit + 9 + byKnight);
        assertTrue(villager.isAlive());
        assertEquals(10.0f, villager.getHealth());
        assertTrue(all(host, "spore:inquisitor").isEmpty());

        // This hit comes at 10, which is exactly half, so it converts: the villager is removed and
        // the large pool's only mob, an inquisitor, appears where it stood.
        host.run(hit + 1 + byKnight);
        assertTrue(villager.isRemoved());
        List<LivingEntity> converted = all(host, "spore:inquisitor");
        assertEquals(1, converted.size());
        assertEquals(villager.position(), converted.get(0).position());
        // 20 max health × killPointMultiplier 1.0 × phase-5 multiplier 1.0.
        assertTrue(host.run("sporesrp info").get(0).contains("Evolution points: 100020 "));
    }

    @Test
    void healthBandsPickThePoolAndAKillConvertsToo() {
        // Phase 1: full-health victims pass only on the death path (health taken as 0).
        host.run("sporesrp setphase 1");
        // This knight makes both kills and stays alive, so two knights are counted below and the
        // converted cow is the second in spawn order (get(1)).
        summon(host, "spore:knight", 20, 64, 0);
        LivingEntity cow = summon(host, "minecraft:cow", 20, 64, 2);
        LivingEntity villager = summon(host, "minecraft:villager", 20, 64, 4);
        // 100 damage kills outright, so only the death path can convert at phase 1.
        host.run("damage " + cow.getUUID() + " 100 by @e[type=spore:knight,limit=1]");
        host.run("damage " + villager.getUUID() + " 100 by @e[type=spore:knight,limit=1]");
        // 10 HP is not below smallMaxHp 10: medium; 20 HP is not below mediumMaxHp 20 but within largeMaxHp 20: large.
        assertEquals(2, all(host, "spore:knight").size());
        assertEquals(cow.position(), all(host, "spore:knight").get(1).position());
        assertEquals(villager.position(), all(host, "spore:inquisitor").get(0).position());
    }

    @Test
    void noConversionAtPhaseZeroOrByOtherMobs() {
        // At phase 0 the knight's kill converts nothing.
        host.run("sporesrp setphase 0");
        summon(host, "spore:knight", 30, 64, 0);
        summon(host, "minecraft:zombie", 30, 64, 2);
        LivingEntity first = summon(host, "minecraft:villager", 30, 64, 4);
        host.run("damage " + first.getUUID() + " 100 by @e[type=spore:knight,limit=1]");
        host.run("sporesrp setphase 10");
        LivingEntity second = summon(host, "minecraft:villager", 30, 64, 6);
        // At phase 10 this kill still converts nothing because the attacker is a zombie; only the
        // summoned knight remains among the spore mobs, which gives the count of 1.
        host.run("damage " + second.getUUID() + " 100 by @e[type=minecraft:zombie,limit=1]");
        assertTrue(first.isRemoved() && second.isRemoved());
        assertEquals(1, all(host, "spore:").size());
    }

    @Test
    void playerKilledBySporeRisesAsGastgaber() {
        summon(host, "minecraft:zombie", 2, 64, 2);
        // A player killed by a non-spore mob does not rise.
        host.run("damage @s 1000 by @e[type=minecraft:zombie,limit=1]");
        assertTrue(all(host, "spore:gastgaber").isEmpty());

        // Off the block centre, so the position check proves the gastgaber spawns exactly where
        // the player died.
        host.player.moveTo(4.5, 64, -3.25);
        summon(host, "spore:knight", 4, 64, 0);
        List<String> seen = host.run("damage @s 1000 by @e[type=spore:knight,limit=1]");
        assertTrue(seen.contains("[chat] The infection has taken over the body of Dev!"), seen.toString());
        List<LivingEntity> risen = all(host, "spore:gastgaber");
        assertEquals(1, risen.size());
        assertEquals(new Vec3(4.5, 64, -3.25), risen.get(0).position());
    }
}
