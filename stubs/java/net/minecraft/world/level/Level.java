// Stand-in for Minecraft 1.21.1 (Level): only the members the mod calls, plain working bodies.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.entity.LevelEntityGetter;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import org.jetbrains.annotations.Nullable;

/**
 * A flat world: bedrock at y=-64, stone up to y=63, air from y=64; build height -64..320.
 * Block changes are kept sparsely; entities are kept by UUID in insertion order.
 */
public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));
    private static final int SURFACE_Y = 64;
    private static final RegistryAccess REGISTRY_ACCESS = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
    private static final Holder<Biome> FALLBACK_BIOME = Holder.direct(new Biome.BiomeBuilder().build());

    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    protected long gameTime;
    protected long dayTime;
    protected final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Long, Integer> columnTop = new HashMap<>(); // highest changed y per (x,z)
    protected final Map<Long, Holder<Biome>> biomes = new HashMap<>(); // by quart cell
    protected final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private final GameRules ownGameRules = new GameRules();
    @Nullable
    private DamageSources damageSources;

    /** Stand-in ctor. */
    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public boolean isClientSide() {
        return isClientSide;
    }

    @Override
    @Nullable
    public MinecraftServer getServer() {
        return null;
    }

    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    public GameRules getGameRules() {
        MinecraftServer server = getServer();
        return server != null ? server.getWorldData().getGameRules() : ownGameRules;
    }

    @Override
    public RegistryAccess registryAccess() {
        return REGISTRY_ACCESS;
    }

    public DamageSources damageSources() {
        if (damageSources == null) {
            damageSources = new DamageSources(this);
        }
        return damageSources;
    }

    @Override
    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    public BlockPos getSharedSpawnPos() {
        // Always 0,64,0 in this stub, whereas vanilla takes the shared spawn point from the level
        // data.
        return new BlockPos(0, SURFACE_Y, 0);
    }

    // --- blocks ---

    private static long column(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    private BlockState naturalState(int y) {
        if (y == getMinBuildHeight()) {
            return Blocks.BEDROCK.defaultBlockState();
        }
        return y < SURFACE_Y ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) {
            return Blocks.VOID_AIR.defaultBlockState();
        }
        BlockState changed = blocks.get(pos.asLong());
        return changed != null ? changed : naturalState(pos.getY());
    }

    public boolean isInWorldBounds(BlockPos pos) {
        // A positive x or z of exactly 30000000 counts as in bounds here, whereas vanilla's
        // horizontal upper bound is exclusive and rejects it.
        return !isOutsideBuildHeight(pos) && Math.abs(pos.getX()) <= 30000000 && Math.abs(pos.getZ()) <= 30000000;
    }

    /** The whole flat world counts as loaded. */
    public boolean isLoaded(BlockPos pos) {
        return isInWorldBounds(pos);
    }

    /** Sets the block; flags are accepted but nothing is notified. False if out of bounds or unchanged. */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (!isInWorldBounds(pos)) {
            return false;
        }
        BlockState old = getBlockState(pos);
        if (old == state) {
            return false;
        }
        if (state == naturalState(pos.getY())) {
            blocks.remove(pos.asLong());
        } else {
            blocks.put(pos.asLong(), state);
            columnTop.merge(column(pos.getX(), pos.getZ()), pos.getY(), Math::max);
        }
        return true;
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        // This stub always leaves air, whereas vanilla places the block form of the position's
        // fluid state, so removing a water source block in vanilla leaves water.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3 | (isMoving ? 64 : 0));
    }

    /** The first position above the highest block that counts for the heightmap type at pos's x,z. */
    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    public int getHeight(Heightmap.Types type, int x, int z) {
        int top = Math.max(SURFACE_Y - 1, columnTop.getOrDefault(column(x, z), getMinBuildHeight()));
        top = Math.min(top, getMaxBuildHeight() - 1);
        for (int y = top; y >= getMinBuildHeight(); y--) {
            if (type.isOpaque().test(getBlockState(new BlockPos(x, y, z)))) {
                return y + 1;
            }
        }
        return getMinBuildHeight();
    }

    // --- biomes ---

    protected static long quartCell(BlockPos pos) {
        return BlockPos.asLong(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2);
    }

    /** The biome set for pos's 4x4x4 cell, else minecraft:plains. */
    @Override
    public Holder<Biome> getBiome(BlockPos pos) {
        Holder<Biome> set = biomes.get(quartCell(pos));
        if (set != null) {
            return set;
        }
        return registryAccess().<Biome>registry(Registries.BIOME)
                .flatMap(r -> r.getHolder(Biomes.PLAINS))
                .<Holder<Biome>>map(h -> h)
                .orElse(FALLBACK_BIOME);
    }

    // --- entities ---

    /** Adds the entity to this level's store (ServerLevel also posts EntityJoinLevelEvent). */
    @Override
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved()) {
            return false;
        }
        // A second entity with the same UUID silently replaces the stored one here, whereas
        // vanilla's ServerLevel refuses an entity whose UUID is already present.
        entities.put(entity.getUUID(), entity);
        return true;
    }

    protected LevelEntityGetter<Entity> getEntities() {
        return new LevelEntityGetter<>() {
            @Override
            @Nullable
            public Entity get(UUID uuid) {
                Entity e = entities.get(uuid);
                return e == null || e.isRemoved() ? null : e;
            }

            @Override
            public Iterable<Entity> getAll() {
                return liveEntities();
            }

            @Override
            public void get(AABB area, Consumer<Entity> consumer) {
                for (Entity e : liveEntities()) {
                    if (e.getBoundingBox().intersects(area)) {
                        consumer.accept(e);
                    }
                }
            }
        };
    }

    /** A snapshot of the entities that are not removed, in insertion order. */
    protected List<Entity> liveEntities() {
        List<Entity> out = new ArrayList<>(entities.size());
        for (Entity e : entities.values()) {
            if (!e.isRemoved()) {
                out.add(e);
            }
        }
        return out;
    }

    @Override
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : liveEntities()) {
            if (type.isInstance(e)) {
                T t = type.cast(e);
                if (e.getBoundingBox().intersects(area) && filter.test(t)) {
                    out.add(t);
                }
            }
        }
        return out;
    }

    @Override
    public abstract List<? extends Player> players();

    // --- sounds ---

    /** The stand-in plays no sound. */
    public void playSound(@Nullable Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playSound(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(player, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + dimension.location() + "]";
    }
}
