// Stand-in for Minecraft 1.21.1 (ServerLevel): only the members the mod calls, plain working bodies.
package net.minecraft.server.level;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.entity.LevelEntityGetter;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import org.jetbrains.annotations.Nullable;

/** The server side of one dimension: entity store, ticking, biomes and saved data. */
public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final DimensionDataStorage dataStorage;
    private final Path dataDir;

    /** Stand-in ctor: dataDir holds this level's saved data (<name>.dat files). */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Path dataDir) {
        super(dimension, false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(dataDir);
        this.dataDir = dataDir;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerLevel getLevel() {
        return this;
    }

    public void setDayTime(long time) {
        this.dayTime = time;
    }

    /** One tick: time advances, then every live entity (players included) ticks, then removed ones are dropped. */
    public void tick(BooleanSupplier hasTimeLeft) {
        gameTime++;
        if (getGameRules().getBoolean(GameRules.RULE_DAYLIGHT)) {
            dayTime++;
        }
        for (Entity entity : liveEntities()) {
            if (!entity.isRemoved()) {
                entity.tick();
            }
        }
        dropRemoved();
    }

    private void dropRemoved() {
        Iterator<Map.Entry<UUID, Entity>> it = entities.entrySet().iterator();
        while (it.hasNext()) {
            if (it.next().getValue().isRemoved()) {
                it.remove();
            }
        }
        players.removeIf(Entity::isRemoved);
    }

    // --- entities ---

    /** Posts EntityJoinLevelEvent; when not canceled, stores the entity (by UUID) and returns true. */
    @Override
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entities.containsKey(entity.getUUID())) {
            return false;
        }
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) {
            return false;
        }
        return super.addFreshEntity(entity);
    }

    /** Like addFreshEntity, and the player joins players(). */
    public void addNewPlayer(ServerPlayer player) {
        if (addFreshEntity(player)) {
            players.add(player);
        }
    }

    @Nullable
    public Entity getEntity(UUID uuid) {
        Entity e = entities.get(uuid);
        if (e != null && e.isRemoved()) {
            entities.remove(uuid);
            return null;
        }
        return e;
    }

    @Override
    public LevelEntityGetter<Entity> getEntities() {
        return super.getEntities();
    }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> live = new ArrayList<>();
        for (ServerPlayer p : players) {
            if (!p.isRemoved()) {
                live.add(p);
            }
        }
        return live;
    }

    public List<ServerPlayer> getPlayers(Predicate<? super ServerPlayer> filter) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : players()) {
            if (filter.test(p)) {
                out.add(p);
            }
        }
        return out;
    }

    // --- biomes, data, structures, recipes ---

    /** Stand-in hook: sets the biome of pos's 4x4x4 cell (used by fillbiome). */
    public void setBiome(BlockPos pos, Holder<Biome> biome) {
        biomes.put(quartCell(pos), biome);
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public StructureTemplateManager getStructureManager() {
        return server.getStructureManager();
    }

    public RecipeManager getRecipeManager() {
        return server.getRecipeManager();
    }

    /** The stand-in has no clients to show particles to; returns how many would have been sent. */
    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count,
                                                         double xDist, double yDist, double zDist, double speed) {
        // Always returns count, even with no players; the real method returns how many players the
        // particle packet was sent to.
        return count;
    }

    /** Sends the sound to every player in hearing range but the excluded one (recorded in Commands.SOUND_LOG). */
    @Override
    public void playSound(@Nullable net.minecraft.world.entity.player.Player except, double x, double y, double z,
                          net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {
        double range = sound.getRange(volume);
        for (ServerPlayer player : players) {
            // Uses <= for the range check, whereas the real player-list broadcast only reaches
            // players strictly closer than the range.
            if (player != except && player.distanceToSqr(x, y, z) <= range * range) {
                net.minecraft.commands.Commands.logSound("play " + sound.getLocation() + " to " + player.getName().getString());
            }
        }
    }

    /** Stand-in file beside data/ for what the game keeps in region files: entities, changed blocks and biomes. */
    private Path levelFile() {
        return dataDir.resolveSibling(dimension().location().getPath() + ".dat");
    }

    /** Saves this level's saved data, then its entities (not the players) and the blocks and biomes set. */
    public void save(boolean flush) {
        // flush is ignored here, and an IOException is printed to stderr instead of being logged.
        dataStorage.save();
        CompoundTag root = new CompoundTag();
        ListTag saved = new ListTag();
        for (Entity entity : liveEntities()) {
            if (entity instanceof Player) continue;
            CompoundTag tag = entity.saveWithoutId(new CompoundTag());
            tag.putString("id", BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString());
            saved.add(tag);
        }
        root.put("entities", saved);
        ListTag changed = new ListTag();
        blocks.forEach((pos, state) -> changed.add(entry(pos, BuiltInRegistries.BLOCK.getKey(state.getBlock()))));
        root.put("blocks", changed);
        ListTag cells = new ListTag();
        biomes.forEach((cell, biome) -> biome.unwrapKey().ifPresent(key -> cells.add(entry(cell, key.location()))));
        root.put("biomes", cells);
        try {
            NbtIo.writeCompressed(root, levelFile());
        } catch (IOException e) {
            System.err.println("Could not save level " + this + ": " + e);
        }
    }

    private static CompoundTag entry(long pos, ResourceLocation id) {
        CompoundTag tag = new CompoundTag();
        tag.putLong("pos", pos);
        tag.putString("id", id.toString());
        return tag;
    }

    /** Stand-in hook, as the game loads chunks: restores what save wrote; each entity joins (EntityJoinLevelEvent). */
    public void load() {
        if (!Files.exists(levelFile())) return;
        CompoundTag root;
        try {
            root = NbtIo.readCompressed(levelFile(), NbtAccounter.unlimitedHeap());
        } catch (IOException e) {
            System.err.println("Could not load level " + this + ": " + e);
            return;
        }
        for (Tag t : root.getList("blocks", Tag.TAG_COMPOUND)) {
            CompoundTag tag = (CompoundTag) t;
            setBlock(BlockPos.of(tag.getLong("pos")), BuiltInRegistries.BLOCK.get(ResourceLocation.parse(tag.getString("id"))).defaultBlockState(), 2);
        }
        for (Tag t : root.getList("biomes", Tag.TAG_COMPOUND)) {
            CompoundTag tag = (CompoundTag) t;
            registryAccess().<Biome>registry(Registries.BIOME).flatMap(r -> r.getHolder(ResourceLocation.parse(tag.getString("id"))))
                    .ifPresent(biome -> biomes.put(tag.getLong("pos"), biome));
        }
        for (Tag t : root.getList("entities", Tag.TAG_COMPOUND)) {
            CompoundTag tag = (CompoundTag) t;
            Entity entity = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(tag.getString("id"))).create(this);
            if (entity == null) continue;
            entity.load(tag);
            addFreshEntity(entity);
        }
    }
}
