/*
 * Tests proto behaviour on one shared game with natural mounds and support spawns off: the five
 * marked mounds a proto keeps, its timed skills with and without a target, and its one-time
 * survival of a lethal hit. Helpers find entities by full type id and check per-axis offset
 * ranges. summonProto returns the first live proto, so each test relies on the AfterEach discard
 * to start with no spore mobs in the world.
 */
package com.cydanex.sporesrp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import host.GameHost;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** E14 marked mounds, E15 proto skills, E16 proto resurrection. One game; each test cleans up its spore mobs. */
class ProtoTest {
    static GameHost host;

    @BeforeAll
    static void start() throws Exception {
        // No natural mounds and no chance-driven reinforcements around the tests' protos.
        host = TestGame.start("[mound]\nenableMoundSystem = false\n[support]\nenableSupportSystem = false\n");
    }

    @AfterEach
    void clear() {
        // Removes every spore-namespace entity, including mounds and protos, then returns the
        // player to the origin that the distance checks assume.
        discardSporeMobs();
        host.run("tp @s 0 64 0");
        host.tick(2);
    }

    /**
     * Matches on the namespace only and does not check isAlive, so dead or dying spore entities
     * are discarded too. lethalHitIsSurvived also calls it between cases.
     */
    static void discardSporeMobs() {
        for (Entity e : host.server.overworld().getEntities().getAll()) {
            if (BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getNamespace().equals("spore")) e.discard();
        }
    }

    /**
     * Unlike discardSporeMobs, this matches the whole type id and keeps only entities that are
     * still alive. The list follows the level's entity iteration order.
     */
    static List<Entity> all(String id) {
        List<Entity> found = new ArrayList<>();
        for (Entity e : host.server.overworld().getEntities().getAll()) {
            if (e.isAlive() && BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString().equals(id)) found.add(e);
        }
        return found;
    }

    static Mob summonProto(int x, int z) {
        host.run("summon spore:proto " + x + " 64 " + z);
        // Takes the first live proto, so a proto left from an earlier step would be returned
        // instead of the new one.
        return (Mob) all("spore:proto").get(0);
    }

    /** x and z offsets from the center each in [min, max] (give or take the half block of a summon). */
    static boolean within(Entity e, Entity center, int min, int max) {
        double dx = Math.abs(e.getX() - center.getX()), dz = Math.abs(e.getZ() - center.getZ());
        // Each axis gets one block of slack and both axes must pass: with min 32 and max 128, dx
        // 50 and dz 20 fails because dz is below 31.
        return dx >= min - 1 && dx <= max + 1 && dz >= min - 1 && dz <= max + 1;
    }

    @Test
    void protoKeepsFiveMarkedMoundsAndMovesThemEveryFiveMinutes() {
        // The proto stands 5 blocks from the player at the origin.
        Mob proto = summonProto(0, 5);
        host.tick(100);
        List<Entity> mounds = all("spore:mound");
        assertEquals(5, mounds.size());
        List<String> before = new ArrayList<>();
        for (Entity m : mounds) {
            assertTrue(m.getPersistentData().getBoolean("IsMarkedMound"));
            assertEquals(proto.getStringUUID(), m.getPersistentData().getString("OwnerProtoUUID"));
            assertTrue(within(m, proto, 32, 128), m.position().toString());
            before.add(m.position().toString());
        }
        // 6000 ticks is five minutes at 20 ticks a second. The loop below rechecks the original
        // mound entities, so they must have moved rather than been replaced.
        host.tick(6000);
        assertEquals(5, all("spore:mound").size());
        List<String> after = new ArrayList<>();
        for (Entity m : mounds) {
            assertTrue(within(m, proto, 32, 128));
            after.add(m.position().toString());
        }
        // The lists are compared in order, position by position.
        assertNotEquals(before, after, "the mounds moved");
    }

    @Test
    void markedMoundOfAnUntrackedProtoIsDiscardedWhenItJoins() {
        Mob proto = summonProto(0, 5);
        host.tick(100);
        host.run("kill " + proto.getStringUUID());
        // A marked mound loading after its proto is gone (as from a saved chunk).
        LivingEntity mound = (LivingEntity) BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse("spore:mound"))
                .create(host.server.overworld());
        // The tags are set before the entity is added, so the join-time check already sees them.
        mound.getPersistentData().putBoolean("IsMarkedMound", true);
        mound.getPersistentData().putString("OwnerProtoUUID", proto.getStringUUID());
        mound.setPos(60, 64, 60);
        host.server.overworld().addFreshEntity(mound);
        // No tick is run, so the mound must be removed during addFreshEntity itself.
        assertTrue(mound.isRemoved());
    }

    @Test
    void loneProtoSummonsVervasAndThenTwoReconstructors() {
        // At (200, 200) the proto is about 283 blocks from the player, far enough that it has no
        // target.
        Mob proto = summonProto(200, 200);
        host.tick(62);
        assertEquals(1, all("spore:verva").size());
        assertTrue(within(all("spore:verva").get(0), proto, 10, 64));
        assertTrue(all("spore:reconstructor").isEmpty());
        // After 302 ticks in all, at least five vervas exist and two reconstructors share one
        // block within 4 blocks of the proto, since 4 * 4 is compared against squared distance.
        host.tick(240);
        assertTrue(all("spore:verva").size() >= 5);
        List<Entity> reconstructors = all("spore:reconstructor");
        assertEquals(2, reconstructors.size());
        assertEquals(reconstructors.get(0).blockPosition(), reconstructors.get(1).blockPosition());
        assertTrue(reconstructors.get(0).distanceToSqr(proto) < 4 * 4);
        // A reconstructor within 16 blocks keeps skill 5 from firing again.
        host.tick(302);
        assertEquals(2, all("spore:reconstructor").size());
    }

    @Test
    void protoWithATargetMovesMoundsNearItAndSendsVervasAroundIt() {
        Mob proto = summonProto(200, 200);
        host.run("summon spore:mound 5 64 5");
        // The proto's own marked mounds lie 31 to 129 blocks off x 200 (x 71 to 169 or 231 to
        // 329), so x < 10 can only select the mound summoned here.
        Entity mound = all("spore:mound").stream().filter(m -> m.getX() < 10).findFirst().orElseThrow();
        // The game's targeting AI would pick the player; the stand-in mob has none.
        proto.setTarget(host.player);
        host.tick(102);
        assertTrue(within(mound, host.player, 15, 25), mound.position().toString());
        host.tick(100);
        // Only vervas 10 to 32 blocks from the player on both axes count as sent by skill 3;
        // others may gather near the proto.
        long nearPlayer = all("spore:verva").stream().filter(v -> within(v, host.player, 10, 32)).count();
        assertTrue(nearPlayer >= 1 && nearPlayer <= 2, "skill 3 vervas around the target: " + nearPlayer);
        assertTrue(all("spore:delusioner").isEmpty(), "skill 4 needs five large mobs near the proto");
    }

    @Test
    void skillOneLeavesAMoundWhoseNewColumnHasNoBlocks() {
        host.run("tp @s 1000 64 1000");
        // Every column 15-24 blocks off the player on both axes, emptied down through the bedrock.
        for (int dx = 15; dx < 25; dx++) for (int dz = 15; dz < 25; dz++) for (int s = 0; s < 4; s++) {
            for (int y = -64; y < 64; y++) {
                // s picks the quadrant: 0 gives (+dx, +dz), 1 gives (+dx, -dz), 2 gives (-dx, +dz)
                // and 3 gives (-dx, -dz). For example, dx 15, dz 20, s 3 clears column (985, 980).
                host.run("setblock " + (1000 + (s < 2 ? dx : -dx)) + " " + y + " " + (1000 + (s % 2 == 0 ? dz : -dz)) + " minecraft:air");
            }
        }
        Mob proto = summonProto(1200, 1200);
        host.run("summon spore:mound 1005 64 1005");
        // Marked mounds of the proto at x 1200 lie at x 1071 or more, so x < 1010 picks the
        // summoned mound.
        Entity mound = all("spore:mound").stream().filter(m -> m.getX() < 1010).findFirst().orElseThrow();
        Vec3 before = mound.position();
        proto.setTarget(host.player);
        host.tick(102);
        // The exact position must be unchanged, so the skill leaves the mound where it is when no
        // column has ground.
        assertEquals(before, mound.position());
    }

    @Test
    void protoWithFiveLargeMobsSendsADelusionerToItsTarget() {
        Mob proto = summonProto(200, 200);
        // The five inquisitors stand at x 195 to 203, z 190, within about 11 blocks of the proto.
        for (int i = 0; i < 5; i++) host.run("summon spore:inquisitor " + (195 + i * 2) + " 64 190");
        proto.setTarget(host.player);
        host.tick(202);
        List<Entity> delusioners = all("spore:delusioner");
        assertEquals(1, delusioners.size());
        assertTrue(within(delusioners.get(0), host.player, 5, 16), delusioners.get(0).position().toString());
        assertTrue(all("spore:verva").isEmpty(), "skills 2 and 3 stop at five large mobs");
    }

    @Test
    void lethalHitOnProtoWithFiveLargeMobsNearIsCancelledOnce() {
        Mob proto = summonProto(0, 5);
        for (int i = 0; i < 5; i++) host.run("summon spore:inquisitor " + (40 + i) + " 64 40");
        host.tick(40);
        // Clearing the log here leaves only sounds played by the resurrection.
        Commands.SOUND_LOG.clear();
        List<String> chat = host.run("damage @e[type=spore:proto,limit=1] 100000 minecraft:player_attack by @p");
        assertTrue(chat.contains("[chat] A Proto refuses to die and calls the Hivemind to its side!"), chat.toString());
        assertTrue(proto.isAlive());
        // The proto survives with one third of its maximum health.
        assertEquals(proto.getMaxHealth() / 3, proto.getHealth(), 0.01);
        // Amplifier 4 is Resistance V, because the effect level is the amplifier plus one.
        assertEquals(4, proto.getEffect(MobEffects.DAMAGE_RESISTANCE).getAmplifier());
        assertEquals(List.of("play sporesrp:proto_resurrection to Dev"), Commands.SOUND_LOG);
        // The player 5 blocks north is flung away (north) and up.
        Vec3 push = host.player.getDeltaMovement();
        // The player is 5 blocks north of the proto, at z 0 against z 5. A horizontal push of 3.75
        // with z below -3.7 is almost entirely northward.
        assertEquals(3.75, Math.hypot(push.x, push.z), 0.01);
        assertTrue(push.z < -3.7, push.toString());
        assertEquals(1.1, push.y, 0.01);
        // The inquisitors walk to the proto.
        double before = all("spore:inquisitor").get(0).distanceToSqr(proto);
        host.tick(20);
        // Within 20 ticks the first inquisitor must already be closer to the proto.
        assertTrue(all("spore:inquisitor").get(0).distanceToSqr(proto) < before);
        // Resistance V takes all the damage for 20 s; then the next lethal hit kills it.
        host.tick(400);
        assertFalse(proto.hasEffect(MobEffects.DAMAGE_RESISTANCE));
        host.run("damage @e[type=spore:proto,limit=1] 100000 minecraft:player_attack by @p");
        assertFalse(proto.isAlive());
    }

    @Test
    void resurrectionRecallsEveryLargeMobAndBossInRangeBeyondTheThreshold() {
        Mob proto = summonProto(0, 5);
        host.run("summon spore:sieger 40 64 30");
        for (int i = 0; i < 7; i++) host.run("summon spore:inquisitor " + (40 + i) + " 64 40");
        List<Entity> called = all("spore:sieger");
        called.addAll(all("spore:inquisitor"));
        List<Double> before = new ArrayList<>();
        // Squared distances are stored at the same indexes as called, so the loop below compares
        // each mob with its own starting distance.
        for (Entity e : called) before.add(e.distanceToSqr(proto));
        host.run("damage " + proto.getStringUUID() + " 100000 minecraft:player_attack by @p");
        assertTrue(proto.isAlive());
        host.tick(20);
        for (int i = 0; i < called.size(); i++) {
            assertTrue(called.get(i).distanceToSqr(proto) < before.get(i), "walks to the proto: " + called.get(i));
        }
    }

    /**
     * Each summon string is "type x y z". The helper checks that the survival chat line appears
     * exactly when the proto lives, then discards all spore mobs so the cases stay independent.
     */
    static boolean lethalHitIsSurvived(String... summons) {
        Mob proto = summonProto(0, 5);
        for (String s : summons) host.run("summon " + s);
        List<String> chat = host.run("damage " + proto.getStringUUID() + " 100000 minecraft:player_attack by @p");
        boolean alive = proto.isAlive();
        assertEquals(alive, chat.contains("[chat] A Proto refuses to die and calls the Hivemind to its side!"));
        discardSporeMobs();
        return alive;
    }

    @Test
    void resurrectionNeedsFiveLargeOrOneBossWithin128() {
        String four = "spore:inquisitor 10 64 10";
        assertFalse(lethalHitIsSurvived(four, four, four, four), "four large mobs are not enough");
        // The fifth inquisitor is 140 blocks off on x, which is beyond the 128 range on that axis
        // alone.
        assertFalse(lethalHitIsSurvived(four, four, four, four, "spore:inquisitor 140 64 0"), "the fifth is out of range");
        // The second proto is 100 and 95 blocks off on the axes. Its straight-line distance is
        // about 138, yet it is expected to count, as is the sieger below at about 166 (120 and 115
        // on the axes).
        assertTrue(lethalHitIsSurvived(four, four, four, four, "spore:proto 100 64 100"), "another proto counts as large");
        assertTrue(lethalHitIsSurvived("spore:sieger -120 64 120"), "one boss is enough");
    }
}
