// Stand-in for Minecraft 1.21.1 (Language): only the members the mod calls, plain working bodies.
// The default instance reads every assets/<ns>/lang/en_us.json on the class path, over a few built-in game texts.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Vanilla's default language reads only the game's own `en_us.json`. This one starts from the
 * built-in texts, then reads every namespace's file in class-path order; in a directory,
 * namespaces are read in sorted order. A later file overwrites any key an earlier one set. A root
 * that fails to read is only reported on standard error.
 */
public abstract class Language {
    private static final Pattern LANG_FILE = Pattern.compile("assets/[^/]+/lang/en_us\\.json");
    private static volatile Language instance;

    // The game's own texts used by the stand-in commands.
    private static final String[][] BUILT_IN = {
        {"command.unknown.command", "Unknown or incomplete command, see below for error"},
        {"command.unknown.argument", "Incorrect argument for command"},
        {"command.context.here", "<--[HERE]"},
        {"command.failed", "An unexpected error occurred trying to execute that command"},
        {"chat.type.admin", "[%s: %s]"},
        {"permissions.requires.player", "A player is required to run this command here"},
        {"permissions.requires.entity", "An entity is required to run this command here"},
        {"argument.entity.notfound.entity", "No entity was found"},
        {"argument.entity.notfound.player", "No player was found"},
        {"argument.entity.toomany", "Only one entity is allowed, but the provided selector allows more than one"},
        {"argument.player.toomany", "Only one player is allowed, but the provided selector allows more than one"},
        {"argument.player.entities", "Only players may be affected by this command, but the provided selector includes entities"},
        {"argument.entity.options.type.invalid", "Invalid or unknown entity type '%s'"},
        {"commands.enchant.failed.entity", "%s is not a valid entity for this command"},
        {"argument.entity.selector.unknown", "Unknown selector type '%s'"},
        {"argument.entity.options.unknown", "Unknown option '%s'"},
        {"argument.entity.invalid", "Invalid name or UUID"},
        {"argument.pos.mixed", "Cannot mix world & local coordinates (everything must either use ^ or not)"},
        {"argument.pos3d.incomplete", "Incomplete (expected 3 coordinates)"},
        {"argument.id.invalid", "Invalid ID"},
        {"argument.resource.not_found", "Can't find element '%s' of type '%s'"},
        {"argument.block.id.invalid", "Unknown block type '%s'"},
        {"argument.item.id.invalid", "Unknown item '%s'"},
        {"effect.effectNotFound", "Unknown effect: %s"},
        {"enchantment.unknown", "Unknown enchantment: %s"},
        {"entity.notFound", "Unknown entity: %s"},
        {"time.invalid_unit", "Invalid unit"},
        {"argument.time.tick_count_too_low", "The tick count must not be less than %s, found %s"},
        {"commands.summon.success", "Summoned new %s"},
        {"commands.summon.failed", "Unable to summon entity"},
        {"commands.kill.success.single", "Killed %s"},
        {"commands.kill.success.multiple", "Killed %s entities"},
        {"commands.damage.success", "Applied %s damage to %s"},
        {"commands.damage.invulnerable", "Target is invulnerable to the given damage type"},
        {"commands.tick.step.success", "Stepping %s tick(s)"},
        {"commands.time.set", "Set the time to %s"},
        {"commands.time.query", "The time is %s"},
        {"commands.setblock.success", "Changed the block at %s, %s, %s"},
        {"commands.setblock.failed", "Could not set the block"},
        {"commands.give.success.single", "Gave %s [%s] to %s"},
        {"commands.give.success.multiple", "Gave %s [%s] to %s players"},
        {"commands.enchant.success.single", "Applied enchantment %s to %s's item"},
        {"commands.enchant.success.multiple", "Applied enchantment %s to %s entities"},
        {"commands.enchant.failed", "Nothing changed. Targets either have no item in their hands or the enchantment could not be applied"},
        {"commands.enchant.failed.itemless", "%s is not holding any item"},
        {"commands.enchant.failed.level", "%s is higher than the maximum level of %s supported by that enchantment"},
        {"commands.teleport.success.location.single", "Teleported %s to %s, %s, %s"},
        {"commands.teleport.success.location.multiple", "Teleported %s entities to %s, %s, %s"},
        {"commands.effect.give.success.single", "Applied effect %s to %s"},
        {"commands.effect.give.success.multiple", "Applied effect %s to %s targets"},
        {"commands.effect.give.failed", "Unable to apply this effect (target is either immune to effects, or has something stronger)"},
        {"commands.effect.clear.everything.success.single", "Removed every effect from %s"},
        {"commands.effect.clear.everything.success.multiple", "Removed every effect from %s targets"},
        {"commands.effect.clear.everything.failed", "Target has no effects to remove"},
        {"commands.fillbiome.success.count", "%s biome entries set between %s, %s, %s and %s, %s, %s"},
        {"commands.fillbiome.toobig", "Too many blocks in the specified volume (maximum %s, specified %s)"},
        {"commands.execute.conditional.pass", "Test passed"},
        {"commands.execute.conditional.fail", "Test failed"},
        {"commands.playsound.success.single", "Played sound %s to %s"},
        {"commands.playsound.success.multiple", "Played sound %s to %s players"},
        {"commands.playsound.failed", "The sound is too far away to be heard"},
        {"commands.stopsound.success.source.any", "Stopped all '%s' sounds"},
        {"commands.stopsound.success.source.sound", "Stopped sound '%s' on source '%s'"},
        {"commands.stopsound.success.sourceless.any", "Stopped all sounds"},
        {"commands.stopsound.success.sourceless.sound", "Stopped sound '%s'"},
        {"commands.data.entity.query", "%s has the following entity data: %s"},
        {"commands.attribute.value.get.success", "Value of attribute %s for entity %s is %s"},
        {"commands.attribute.base_value.get.success", "Base value of attribute %s for entity %s is %s"},
        {"commands.attribute.failed.entity", "%s is not a valid entity for this command"},
        {"commands.attribute.failed.no_attribute", "Entity %s has no attribute %s"},
        {"attribute.name.generic.max_health", "Max Health"},
        {"attribute.name.generic.attack_damage", "Attack Damage"},
        {"attribute.name.generic.movement_speed", "Speed"},
        {"attribute.name.generic.armor", "Armor"},
        {"attribute.name.generic.knockback_resistance", "Knockback Resistance"},
        {"arguments.nbtpath.nothing_found", "Found no elements matching %s"},
        {"chat.type.advancement.task", "%s has made the advancement %s"},
        {"chat.square_brackets", "[%s]"},
    };

    public static Language getInstance() {
        Language language = instance;
        if (language == null) {
            synchronized (Language.class) {
                if (instance == null) {
                    instance = loadDefault();
                }
                language = instance;
            }
        }
        return language;
    }

    public abstract String getOrDefault(String key, String fallback);

    public abstract boolean has(String key);

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    private static Language loadDefault() {
        Map<String, String> map = new HashMap<>();
        for (String[] entry : BUILT_IN) {
            map.put(entry[0], entry[1]);
        }
        String classPath = System.getProperty("java.class.path", "");
        for (String entry : classPath.split(File.pathSeparator)) {
            if (!entry.isEmpty()) {
                loadRoot(Path.of(entry), map);
            }
        }
        return new Language() {
            @Override
            public String getOrDefault(String key, String fallback) {
                return map.getOrDefault(key, fallback);
            }

            @Override
            public boolean has(String key) {
                return map.containsKey(key);
            }
        };
    }

    private static void loadRoot(Path root, Map<String, String> map) {
        try {
            if (Files.isDirectory(root)) {
                Path assets = root.resolve("assets");
                if (!Files.isDirectory(assets)) {
                    return;
                }
                List<Path> files;
                try (Stream<Path> namespaces = Files.list(assets)) {
                    files = namespaces.map(ns -> ns.resolve("lang/en_us.json")).filter(Files::isRegularFile).sorted().toList();
                }
                for (Path file : files) {
                    try (InputStream in = Files.newInputStream(file)) {
                        read(in, map);
                    }
                }
            } else if (Files.isRegularFile(root) && root.toString().endsWith(".jar")) {
                try (ZipFile zip = new ZipFile(root.toFile())) {
                    Enumeration<? extends ZipEntry> entries = zip.entries();
                    while (entries.hasMoreElements()) {
                        ZipEntry e = entries.nextElement();
                        if (LANG_FILE.matcher(e.getName()).matches()) {
                            try (InputStream in = zip.getInputStream(e)) {
                                read(in, map);
                            }
                        }
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("[Language] could not read translations from " + root + ": " + e);
        }
    }

    private static void read(InputStream in, Map<String, String> map) throws IOException {
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : json.entrySet()) {
                // Vanilla rewrites `%d`- and `%f`-style placeholders to `%s` when it loads a
                // language file. Here each value is stored exactly as written.
                map.put(e.getKey(), e.getValue().getAsString());
            }
        }
    }
}
