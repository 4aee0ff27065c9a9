/*
 * Follows one Full Hivemind through a single game as a chain of ordered tests. The first test
 * creates it and stores it in the static fh, and the tests up to its death read that same entity,
 * so they only pass when run after it and in order. The game starts once with a config that sets
 * the proto large-pool threshold and the assault intervals and distance. Every action is a server
 * command or a tick advance on the shared host kept by GastgaberBuilderTest, and checks read back
 * blocks, entities, chat lines, advancements and the assault value parsed from the info command.
 */
package com.cydanex.sporesrp;

import static com.cydanex.sporesrp.GastgaberBuilderTest.all;
import static com.cydanex.sporesrp.GastgaberBuilderTest.block;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.cydanex.sporesrp.api.SporeSRPAPI;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** E21-E25: one Full Hivemind's life in one game, in order: emergence, watchers, skills, assault, death. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FullHivemindTest {
    /**
     * Static because JUnit makes a new instance for each test method, so only a static field
     * carries the entity from one ordered test to the next.
     */
    static LivingEntity fh;

    @BeforeAll
    static void start() throws Exception {
        // Replaces the shared host, so the all, summon and block helpers borrowed from
        // GastgaberBuilderTest work on this game and not on a builder game. This class has no
        // per-test cleanup, so spore mobs left by one test are still there in the next.
        GastgaberBuilderTest.host = GastgaberBuilderTest.startWith(
                "[proto_skills]\nlargePoolThreshold = 20\n[full_hivemind_assault]\nincrementInterval = 600\ntriggerCheckInterval = 600\ndistanceThreshold = 32\n");
    }

    /**
     * Returns the lines sent back to the command source, each tagged with its channel, such as
     * "[chat] ...", which the assertions below match on.
     */
    static List<String> run(String line) {
        return GastgaberBuilderTest.host.run(line);
    }

    static void tick(int n) {
        GastgaberBuilderTest.host.tick(n);
    }

    static LivingEntity summon(String id, int x, int z) {
        return GastgaberBuilderTest.summon(id, x, z);
    }

    @Test
    @Order(1)
    void aProtoBecomesTheFullHivemindFromPhaseEightWithThreeProtos() {
        // Two protos 20 blocks apart; the third one is added later so that the count and the phase
        // can each be shown to block the hivemind on its own.
        summon("spore:proto", 0, 40);
        summon("spore:proto", 20, 40);
        run("sporesrp setphase 8");
        tick(600);
        assertTrue(all("spore:proto").stream().noneMatch(SporeSRPAPI::isFullHivemind), "two protos are not enough");
        summon("spore:proto", -20, 40);
        run("sporesrp setphase 7");
        tick(600);
        assertTrue(all("spore:proto").stream().noneMatch(SporeSRPAPI::isFullHivemind), "phase 7 is not enough");
        run("sporesrp setphase 8");
        // Records every proto's max health and armor before the hivemind appears, because it is
        // not yet known which proto will be chosen, and the bonuses are checked as differences
        // from these values.
        java.util.Map<java.util.UUID, double[]> before0 = new java.util.HashMap<>();
        for (LivingEntity p : all("spore:proto")) {
            before0.put(p.getUUID(), new double[]{p.getMaxHealth(), p.getAttributeValue(Attributes.ARMOR)});
        }
        List<String> seen = GastgaberBuilderTest.host.player.receivedMessages;
        // Only messages sent after this index are searched, so older chat lines cannot satisfy the
        // check.
        int before = seen.size();
        tick(600);
        assertTrue(seen.subList(before, seen.size()).contains("[chat] A Full Hivemind has awakened!"), seen.toString());
        fh = all("spore:proto").stream().filter(SporeSRPAPI::isFullHivemind).findFirst().orElseThrow();
        assertTrue(done("hivemind_born"));
        assertEquals(fh.getUUID(), SporeSRPAPI.getFullHivemindUUID(GastgaberBuilderTest.host.server.overworld()));
        assertEquals("§4§lFull Hivemind", fh.getCustomName().getString());
        // max health +50% of its base, healed to full
        double base = fh.getAttribute(Attributes.MAX_HEALTH).getBaseValue();
        // The bonus is half the base value added on top. For example, a proto with a base and a
        // prior max health of 100 would now report 150.
        assertEquals(before0.get(fh.getUUID())[0] + base * 0.5, fh.getMaxHealth(), 0.01);
        assertEquals(fh.getMaxHealth(), fh.getHealth(), 0.01);
        assertEquals(before0.get(fh.getUUID())[1] + 10, fh.getAttributeValue(Attributes.ARMOR), 0.01);
        // An amplifier of 4 is Resistance level V.
        assertEquals(4, fh.getEffect(MobEffects.DAMAGE_RESISTANCE).getAmplifier());

        // four towers 128 blocks away, each a biomass column carrying one watcher mound
        int x = fh.blockPosition().getX(), z = fh.blockPosition().getZ();
        // Each offset is 128 blocks along one axis from the hivemind's block position; the column
        // from y 63 to 66 must be biomass.
        for (int[] d : new int[][]{{128, 0}, {-128, 0}, {0, 128}, {0, -128}}) {
            for (int y = 63; y <= 66; y++) assertEquals("spore:biomass_block", block(x + d[0], y, z + d[1]));
        }
        List<LivingEntity> watchers = all("spore:mound").stream().filter(m -> m.hasCustomName()
                && m.getCustomName().getString().equals("watcher")).toList();
        assertEquals(4, watchers.size());

        // the shaft: one 5x5 layer now, the next one 40 ticks later
        tick(1);
        // The 5x5 square around the hivemind's column is dug at y 63 while y 62 below is still
        // stone, so exactly one layer was removed.
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
            assertEquals("minecraft:air", block(x + dx, 63, z + dz));
            assertEquals("minecraft:stone", block(x + dx, 62, z + dz));
        }
        // Three blocks out is outside the square, so it stays stone and the shaft is shown to be 5
        // wide.
        assertEquals("minecraft:stone", block(x + 3, 63, z));
        // After 40 more ticks the next layer down is dug, while the one below it is still stone.
        tick(40);
        assertEquals("minecraft:air", block(x, 62, z));
        assertEquals("minecraft:stone", block(x, 61, z));
    }

    @Test
    @Order(2)
    void watchersKeepTheFullHivemindUnhurtUntilAllAreDead() {
        String id = fh.getStringUUID();
        // Removes the Resistance effect, so a hit that leaves health full can only be the
        // watchers' protection.
        run("effect clear " + id);
        // The damage is credited to the player running the command, which is the source the
        // actionbar warning is sent to.
        List<String> seen = run("damage " + id + " 20 by @s");
        assertTrue(seen.contains("[actionbar] The watchers protect the Full Hivemind. Destroy them first!"), seen.toString());
        assertEquals(fh.getMaxHealth(), fh.getHealth(), 0.01);
        List<LivingEntity> watchers = all("spore:mound").stream().filter(m -> m.hasCustomName()
                && m.getCustomName().getString().contains("watcher")).toList();
        // Kills three of the four watchers, in list order.
        for (int i = 0; i < 3; i++) run("kill " + watchers.get(i).getStringUUID());
        run("effect clear " + id);
        run("damage " + id + " 20 by @s");
        // A single living watcher still blocks all damage.
        assertEquals(fh.getMaxHealth(), fh.getHealth(), 0.01, "one watcher is enough");
        run("kill " + watchers.get(3).getStringUUID());
        run("effect clear " + id);
        seen = run("damage " + id + " 20 by @s");
        // With every watcher dead, the warning is gone and the hit lowers health.
        assertFalse(seen.toString().contains("watchers protect"), seen.toString());
        assertTrue(fh.getHealth() < fh.getMaxHealth(), "hurt: " + fh.getHealth());
    }

    @Test
    @Order(3)
    void skillsRunOnTheNewFullHivemind() {
        int x = fh.blockPosition().getX(), z = fh.blockPosition().getZ();
        // Puts the player 120 blocks north of the hivemind, well away from it, so skills aimed at
        // the target can be told apart from skills used near the hivemind.
        run("tp @s " + x + " 64 " + (z - 120));
        ((Mob) fh).setTarget(GastgaberBuilderTest.host.player);
        // Placed 25 blocks east of the player.
        LivingEntity mound = summon("spore:mound", x + 25, z - 120); // beyond the proto skill's 15 blocks
        tick(120);
        // skill 1: the mound near the target moved 20-35 blocks per axis; skill 2 and 3: vervas by both
        double mx = Math.abs(mound.getX() - 0.5 - x), mz = Math.abs(mound.getZ() - 0.5 - (z - 120));
        assertTrue(mx >= 20 && mx < 35 && mz >= 20 && mz < 35, mound.position().toString());
        List<LivingEntity> vervas = all("spore:verva");
        // At least one verva within 49 blocks of the hivemind and one within 33 of the player show
        // that both spawn skills ran.
        assertTrue(vervas.stream().anyMatch(v -> v.distanceTo(fh) <= 49), "near the hivemind");
        assertTrue(vervas.stream().anyMatch(v -> v.distanceTo(GastgaberBuilderTest.host.player) <= 33), "near the target");

        // skill 4: with 13 large mobs by the hivemind, a delusioner appears by the target (the proto skill needs 20)
        for (int i = 0; i < 13; i++) summon("spore:inquisitor", x + 10 + i, z + 10);
        tick(200);
        assertTrue(all("spore:delusioner").stream().anyMatch(d -> d.distanceTo(GastgaberBuilderTest.host.player) <= 17),
                all("spore:delusioner") + " " + GastgaberBuilderTest.host.player.position());
    }

    @Test
    @Order(4)
    void killsAndTimeFillTheAssaultValueAndAFarPlayerIsRaided() {
        // The value already holds time-based gains from the earlier ticks but is not yet at the
        // 100 cap.
        double start = assaultValue();
        assertTrue(start >= 20 && start < 100, "time added to it: " + start);
        LivingEntity small = summon("spore:inf_human", 0, 0);
        run("damage " + small.getStringUUID() + " 1000 by @s");
        // One small infected mob killed by the player adds exactly 5.
        assertEquals(start + 5, assaultValue(), 0.01);
        // Kills the 13 inquisitors left over from the previous test; getting exactly 100 shows the
        // value stops at the cap.
        for (LivingEntity e : all("spore:inquisitor")) run("damage " + e.getStringUUID() + " 100000 by @s");
        assertEquals(100, assaultValue(), 0.01);

        int x = fh.blockPosition().getX(), z = fh.blockPosition().getZ();
        // Ten blocks away is within the 32-block distanceThreshold set in the config.
        run("tp @s " + (x + 10) + " 64 " + z);
        List<String> seen = GastgaberBuilderTest.host.player.receivedMessages;
        int before = seen.size();
        // 700 ticks covers a full 600-tick trigger check; a near player gets no raid and the full
        // value is kept.
        tick(700);
        assertFalse(seen.subList(before, seen.size()).toString().contains("assault"), "a near player is not raided");
        assertEquals(100, assaultValue(), 0.01);
        run("tp @s " + (x + 60) + " 64 " + z);
        // Discarding every other spore mob leaves only raid spawns to carry the Glowing effect.
        for (LivingEntity e : all("spore:")) if (e != fh) e.discard();
        tick(700);
        assertTrue(seen.subList(before, seen.size()).contains("[chat] The Full Hivemind sends a ground assault against you!"));
        assertTrue(done("hivemind_assault"));
        List<LivingEntity> raid = all("spore:").stream().filter(e -> e.hasEffect(MobEffects.GLOWING)).toList();
        assertEquals(8, raid.size());
        for (LivingEntity e : raid) {
            // Distance is measured from the player's x + 60 column; the 28 to 52 bounds leave
            // slack around the 30 to 50 blocks.
            double d = Math.hypot(e.getX() - x - 60, e.getZ() - z);
            assertTrue(d >= 28 && d <= 52, "30-50 blocks away: " + d);
            assertEquals(GastgaberBuilderTest.host.player, ((Mob) e).getTarget());
        }
        String info = run("sporesrp fullhivemind info").get(0);
        // After the raid the value is reset to 0 and a cooldown is reported.
        assertTrue(info.startsWith("[chat] Assault value: 0.0 | Next assault possible in 1"), info);
    }

    @Test
    @Order(5)
    void itFallsDownItsShaftAndIsLockedAtTheFootWhereTheSphereIsMined() {
        int x = fh.blockPosition().getX(), z = fh.blockPosition().getZ();
        // Ticks in steps of 40, at most 100 times (4000 ticks), until the hivemind marks its
        // sphere as started.
        for (int i = 0; i < 100 && !fh.getPersistentData().getBoolean("FH_SphereStarted"); i++) tick(40);
        // The last layer is y -10; the lock is taken as it is mined, one block above.
        assertEquals(-9, fh.getY(), 0.01);
        // It stays at the same height 200 ticks later, so it is held in place while the sphere is
        // dug.
        tick(200);
        assertEquals(-9, fh.getY(), 0.01);
        // the sphere is hollowed out from the foot of the shaft, beyond the shaft's 5x5
        assertEquals("minecraft:air", block(x + 4, -9, z));
        assertEquals("minecraft:air", block(x, -13, z));
    }

    @Test
    @Order(6)
    void itsDeathDropsTheFloatingMindCoreAndClearsItsId() {
        String id = fh.getStringUUID();
        run("effect clear " + id);
        // Effects are cleared first so that Resistance cannot absorb the killing hit.
        run("damage " + id + " 1000000 by @s");
        assertTrue(fh.isRemoved());
        assertTrue(done("hivemind_kill"));
        assertNull(SporeSRPAPI.getFullHivemindUUID(GastgaberBuilderTest.host.server.overworld()));
        ItemEntity core = null;
        // Searches every loaded overworld entity for a dropped mind core item; the last match
        // wins.
        for (Entity e : GastgaberBuilderTest.host.server.overworld().getEntities().getAll()) {
            if (e instanceof ItemEntity item && "sporesrp:mind_core".equals(
                    BuiltInRegistries.ITEM.getKey(item.getItem().getItem()).toString())) core = item;
        }
        assertTrue(core != null && core.isNoGravity() && core.hasGlowingTag());
        // The core must float where the hivemind died.
        assertEquals(fh.getX(), core.getX(), 0.01);
        assertEquals(fh.getZ(), core.getZ(), 0.01);
        assertTrue(run("sporesrp fullhivemind info").get(0).contains("There is no Full Hivemind."));
    }

    @Test
    @Order(7)
    void aMobNamedFullHivemindByANameTagIsNoneAndDropsNoMindCore() {
        LivingEntity zombie = summon("minecraft:zombie", 30, 30);
        LivingEntity proto = summon("spore:proto", 40, 30);
        // what a name tag does
        zombie.setCustomName(Component.literal("Full Hivemind"));
        proto.setCustomName(Component.literal("Full Hivemind"));
        assertFalse(SporeSRPAPI.isFullHivemind(proto));
        // Counts cores before and after, because the core from the death test may still lie in the
        // world.
        long cores = mindCores();
        run("damage " + zombie.getStringUUID() + " 1000 by @s");
        assertTrue(zombie.isRemoved());
        assertEquals(cores, mindCores());
    }

    /**
     * Counts mind core items among every loaded overworld entity.
     */
    static long mindCores() {
        long n = 0;
        for (Entity e : GastgaberBuilderTest.host.server.overworld().getEntities().getAll()) {
            if (e instanceof ItemEntity item && "sporesrp:mind_core".equals(
                    BuiltInRegistries.ITEM.getKey(item.getItem().getItem()).toString())) n++;
        }
        return n;
    }

    static boolean done(String advancement) {
        // A substring check on the printed set of completed advancements, prefixed with the mod's
        // namespace.
        return GastgaberBuilderTest.host.player.getAdvancements().getDoneAdvancements().toString().contains("sporesrp:" + advancement);
    }

    static double assaultValue() {
        String info = run("sporesrp fullhivemind info").get(0);
        // Takes the text between the first ": " and " |", so "[chat] Assault value: 20.0 | An
        // assault can start." gives 20.0. Replies without " |", such as the no-hivemind message,
        // make substring throw.
        return Double.parseDouble(info.substring(info.indexOf(": ") + 2, info.indexOf(" |")));
    }
}
