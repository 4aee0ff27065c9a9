// Stand-in for Minecraft 1.21.1 (game bootstrap): only the members the mod calls, plain working bodies.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.Monster;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Fills the registries once: the game's own content, the Spore mod's content named in
 * spore_content.json (classpath root) and the data-driven enchantments and biomes of every
 * classpath data/<ns>/ folder.
 */
public class Bootstrap {
    private static volatile boolean isBootstrapped;

    /**
     * The game's bootstrap does not register enchantments or biomes; it loads them later, per
     * world, from data packs into registries of their own, while this stub registers them here
     * once for the whole process, along with the entries read from spore_content.json.
     */
    public static synchronized void bootStrap() {
        if (isBootstrapped) return;
        isBootstrapped = true;
        // class init registers the game's own entries, in dependency order
        Object[] touched = {Blocks.AIR, Items.AIR, Attributes.MAX_HEALTH, EntityType.PIG, MobEffects.GLOWING, SoundEvents.GENERIC_EXPLODE};
        DamageTypes.bootstrap();
        loadSporeContent();
        Registry<Enchantment> enchantments = dataRegistry(Registries.ENCHANTMENT);
        registerVanillaEnchantment(enchantments, Enchantments.SHARPNESS, 5, 1, 11, 21, "#minecraft:exclusive_set/damage", "#minecraft:enchantable/sharp_weapon");
        registerVanillaEnchantment(enchantments, Enchantments.SMITE, 5, 5, 8, 25, "#minecraft:exclusive_set/damage", "#minecraft:enchantable/weapon");
        registerVanillaEnchantment(enchantments, Enchantments.BANE_OF_ARTHROPODS, 5, 5, 8, 25, "#minecraft:exclusive_set/damage", "#minecraft:enchantable/weapon");
        registerVanillaEnchantment(enchantments, Enchantments.FIRE_ASPECT, 2, 10, 20, 60, "", "#minecraft:enchantable/fire_aspect");
        registerVanillaEnchantment(enchantments, Enchantments.FLAME, 1, 20, 0, 50, "", "#minecraft:enchantable/bow");
        readDataJson("enchantment").forEach((id, json) -> Registry.register(enchantments, id, Enchantment.fromJson(json)));
        Registry<Biome> biomes = dataRegistry(Registries.BIOME);
        Registry.register(biomes, Biomes.PLAINS.location(), new Biome.BiomeBuilder().temperature(0.8f).downfall(0.4f).build());
        Registry.register(biomes, ResourceLocation.withDefaultNamespace("forest"), new Biome.BiomeBuilder().temperature(0.7f).downfall(0.8f).build());
        Registry.register(biomes, ResourceLocation.withDefaultNamespace("desert"),
                new Biome.BiomeBuilder().hasPrecipitation(false).temperature(2.0f).downfall(0.0f).build());
        Registry.register(biomes, ResourceLocation.withDefaultNamespace("mushroom_fields"), new Biome.BiomeBuilder().temperature(0.9f).downfall(1.0f).build());
        // A missing has_precipitation, temperature or downfall defaults here to true, 0.8 and 0.4,
        // and every other field of the file is ignored; the game's biome codec requires those
        // three fields, so such a file fails to load there.
        readDataJson("worldgen/biome").forEach((id, json) -> Registry.register(biomes, id, new Biome.BiomeBuilder()
                .hasPrecipitation(!json.has("has_precipitation") || json.get("has_precipitation").getAsBoolean())
                .temperature(json.has("temperature") ? json.get("temperature").getAsFloat() : 0.8f)
                .downfall(json.has("downfall") ? json.get("downfall").getAsFloat() : 0.4f).build()));
    }

    private static void registerVanillaEnchantment(Registry<Enchantment> registry, ResourceKey<Enchantment> key, int maxLevel, int minBase,
            int perLevel, int maxBase, String exclusiveSet, String supportedItems) {
        Registry.register(registry, key.location(), new Enchantment(Component.translatable(key.location().toLanguageKey("enchantment")),
                maxLevel, new Enchantment.Cost(minBase, perLevel), new Enchantment.Cost(maxBase, perLevel), exclusiveSet, supportedItems));
    }

    @SuppressWarnings("unchecked")
    private static <T> Registry<T> dataRegistry(ResourceKey<? extends Registry<T>> key) {
        return (Registry<T>) BuiltInRegistries.REGISTRY.get(key.location());
    }

    /** The Spore mod's entity types (generic monsters with the listed stats), effects, blocks and sounds. */
    private static void loadSporeContent() {
        // With no spore_content.json the stub only warns and no spore:* ids get registered; each
        // entity type made here spawns an anonymous Monster subclass that carries just the listed
        // health, attack, armor and speed.
        InputStream in = Bootstrap.class.getClassLoader().getResourceAsStream("spore_content.json");
        if (in == null) {
            System.err.println("[bootstrap] spore_content.json not found; no spore:* content");
            return;
        }
        JsonObject json;
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            json = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("Can't read spore_content.json", e);
        }
        for (JsonElement element : json.getAsJsonArray("entity_types")) {
            JsonObject o = element.getAsJsonObject();
            EntityType<Monster> type = Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.parse(o.get("id").getAsString()),
                    new EntityType<>((t, level) -> new Monster(t, level) {}, MobCategory.MONSTER, o.get("width").getAsFloat(), o.get("height").getAsFloat()));
            DefaultAttributes.put(type, Monster.createMonsterAttributes()
                    .add(Attributes.MAX_HEALTH, o.get("health").getAsDouble())
                    .add(Attributes.ATTACK_DAMAGE, o.get("attack").getAsDouble())
                    .add(Attributes.ARMOR, o.get("armor").getAsDouble())
                    .add(Attributes.MOVEMENT_SPEED, o.get("speed").getAsDouble()).build());
        }
        for (JsonElement element : json.getAsJsonArray("effects")) {
            JsonObject o = element.getAsJsonObject();
            MobEffectCategory category = MobEffectCategory.valueOf(o.get("category").getAsString());
            Registry.register(BuiltInRegistries.MOB_EFFECT, ResourceLocation.parse(o.get("id").getAsString()),
                    new MobEffect(category, Integer.decode(o.get("color").getAsString())) {});
        }
        for (JsonElement element : json.getAsJsonArray("blocks")) {
            ResourceLocation id = ResourceLocation.parse(element.getAsString());
            Block block = Registry.register(BuiltInRegistries.BLOCK, id, new Block(BlockBehaviour.Properties.of()));
            Registry.register(BuiltInRegistries.ITEM, id, new BlockItem(block, new Item.Properties()));
        }
        for (JsonElement element : json.getAsJsonArray("sounds")) {
            ResourceLocation id = ResourceLocation.parse(element.getAsString());
            Registry.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
        }
    }

    /**
     * Stand-in hook: every data/<ns>/<folder>/**.json on the classpath (directories and jars), by id
     * "<ns>:<path without .json>", sorted by id; the first root that has an id wins.
     */
    public static Map<ResourceLocation, JsonObject> readDataJson(String folder) {
        // No such method exists in the game, which reads data through its resource manager,
        // letting a data pack of higher priority override the same id; here the first classpath
        // root holding an id keeps it and later copies are skipped.
        Map<String, JsonObject> found = new TreeMap<>();
        for (Path root : classpathRoots()) {
            try {
                if (Files.isDirectory(root)) {
                    scan(root.resolve("data"), folder, found);
                } else if (Files.isRegularFile(root) && root.toString().endsWith(".jar")) {
                    try (FileSystem fs = FileSystems.newFileSystem(root)) {
                        scan(fs.getPath("/data"), folder, found);
                    }
                }
            } catch (IOException e) {
                System.err.println("[bootstrap] can't read " + root + ": " + e);
            }
        }
        Map<ResourceLocation, JsonObject> result = new LinkedHashMap<>();
        found.forEach((id, json) -> result.put(ResourceLocation.parse(id), json));
        return result;
    }

    private static void scan(Path data, String folder, Map<String, JsonObject> found) throws IOException {
        if (!Files.isDirectory(data)) return;
        try (Stream<Path> namespaces = Files.list(data)) {
            for (Path nsDir : namespaces.toList()) {
                Path dir = nsDir.resolve(folder);
                if (!Files.isDirectory(dir)) continue;
                String ns = nsDir.getFileName().toString().replace("/", "");
                try (Stream<Path> files = Files.walk(dir)) {
                    for (Path file : files.filter(p -> p.toString().endsWith(".json") && Files.isRegularFile(p)).toList()) {
                        String rel = dir.relativize(file).toString().replace(file.getFileSystem().getSeparator(), "/");
                        String id = ns + ":" + rel.substring(0, rel.length() - ".json".length());
                        if (found.containsKey(id)) continue;
                        try {
                            found.put(id, JsonParser.parseString(Files.readString(file)).getAsJsonObject());
                        } catch (RuntimeException e) {
                            System.err.println("[bootstrap] bad JSON " + file + ": " + e.getMessage());
                        }
                    }
                }
            }
        }
    }

    /** The classpath's roots: java.class.path entries plus the roots the class loader sees a data/ folder in. */
    private static Set<Path> classpathRoots() {
        Set<Path> roots = new LinkedHashSet<>();
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (!entry.isEmpty()) roots.add(Path.of(entry).toAbsolutePath().normalize());
        }
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Enumeration<URL> urls = (loader != null ? loader : Bootstrap.class.getClassLoader()).getResources("data");
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if (url.getProtocol().equals("file")) {
                    roots.add(Path.of(url.toURI()).getParent().toAbsolutePath().normalize());
                } else if (url.getProtocol().equals("jar")) {
                    String path = url.getPath();
                    roots.add(Path.of(new URI(path.substring(0, path.indexOf("!/")))).toAbsolutePath().normalize());
                }
            }
        } catch (IOException | java.net.URISyntaxException | IllegalArgumentException e) {
            System.err.println("[bootstrap] classpath scan: " + e);
        }
        return roots;
    }
}
