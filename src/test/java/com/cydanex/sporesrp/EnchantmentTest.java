/*
 * Exercises frost_shot, fungal_bane and frost_aspect on a host started with adaptation and support
 * disabled. The ordered tests share the player's inventory: the bow is given first, so the later
 * sword is expected in slot 1, and the third test enchants that same sword again. hit measures one
 * melee attack as the target's health drop, and data reads an NBT path through the data command.
 */
package com.cydanex.sporesrp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import host.GameHost;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The custom enchantments (E29); adaptation and reinforcements are off, so a hit does only the weapon's damage. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EnchantmentTest {
    static GameHost host;

    @BeforeAll
    static void start() throws Exception {
        host = TestGame.start("[adaptation]\nenableAdaptation = false\n[support]\nenableSupportSystem = false\n");
    }

    /** Summons the type next to the player and returns its UUID, read from the reply. */
    static String summon(String type) {
        String reply = host.run("summon " + type + " 2 64 2").get(0);
        // The UUID is the text between the last '(' and the closing ')' of the summon reply.
        return reply.substring(reply.lastIndexOf('(') + 1, reply.length() - 1);
    }

    static LivingEntity entity(String uuid) {
        // The cast assumes that a living entity was summoned under this UUID in the player's
        // level.
        return (LivingEntity) host.player.serverLevel().getEntity(UUID.fromString(uuid));
    }

    /** The health the target lost to one melee hit with the held item. */
    static float hit(String uuid) {
        float before = entity(uuid).getHealth();
        host.run("attack " + uuid);
        return before - entity(uuid).getHealth();
    }

    static String data(String uuid, String path) {
        return host.run("data get entity " + uuid + " " + path).get(0);
    }

    @Test
    @Order(1)
    void frostShotArrowsFreezeAndShootingGastgaberIsAnEncounter() {
        host.run("give @s minecraft:bow");
        host.run("enchant @s sporesrp:frost_shot 2");
        String gastgaber = summon("spore:gastgaber");
        List<String> shot = host.run("shoot " + gastgaber);
        assertEquals(List.of("[chat] Dev has made the advancement [Unwelcome Guest]"), shot);
        // Level 2: amplifier 0, (4 + 2 × 2) s.
        assertTrue(data(gastgaber, "active_effects").endsWith("[{id:\"spore:frostbite\",amplifier:0b,duration:160,ambient:0b,show_particles:1b}]"));
        // Each encounter once.
        assertEquals(List.of(), host.run("shoot " + gastgaber));
    }

    @Test
    @Order(2)
    void fungalBaneAddsDamageAgainstSporeMobsOnly() {
        host.run("give @s minecraft:diamond_sword");
        host.player.getInventory().selected = 1;
        String braiomil1 = summon("spore:braiomil"), braiomil2 = summon("spore:braiomil");
        String zombie1 = summon("minecraft:zombie"), zombie2 = summon("minecraft:zombie");
        float plain = hit(braiomil1), plainZombie = hit(zombie1);

        // The enchant command rejects level 6, so the enchantment's maximum level is 5.
        assertEquals("[chat] 6 is higher than the maximum level of 5 supported by that enchantment",
                host.run("enchant @s sporesrp:fungal_bane 6").get(0));
        host.run("enchant @s sporesrp:fungal_bane 3");
        // Level 3 adds 7.5 to the unenchanted damage against a spore mob and nothing against a
        // zombie. Each measurement uses a fresh mob that has not been hit yet.
        assertEquals(plain + 7.5f, hit(braiomil2), 1e-4f);
        assertEquals(plainZombie, hit(zombie2), 1e-4f);
        // The Health NBT read by data get must equal getHealth, printed as a float with an f
        // suffix.
        assertEquals("[chat] entity.spore.braiomil has the following entity data: " + entity(braiomil2).getHealth() + "f",
                data(braiomil2, "Health"));
    }

    @Test
    @Order(3)
    void frostAspectFreezesAndHittingProtoIsAnEncounter() {
        host.run("enchant @s sporesrp:frost_aspect 3");
        String zombie = summon("minecraft:zombie");
        hit(zombie);
        // Level 3: amplifier 1, (4 + 2 × 3) s.
        assertTrue(data(zombie, "active_effects").endsWith("[{id:\"spore:frostbite\",amplifier:1b,duration:200,ambient:0b,show_particles:1b}]"));

        String proto = summon("spore:proto");
        // The first hit on a proto announces The Mind Behind and still applies frostbite; the
        // second hit announces nothing.
        assertEquals(List.of("[chat] Dev has made the advancement [The Mind Behind]"), host.run("attack " + proto));
        assertTrue(data(proto, "active_effects").contains("spore:frostbite"));
        assertEquals(List.of(), host.run("attack " + proto));
    }
}
