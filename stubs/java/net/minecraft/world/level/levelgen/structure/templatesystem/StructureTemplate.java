// Stand-in for Minecraft 1.21.1 (StructureTemplate): only the members the mod calls, plain working bodies.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * A saved structure in the vanilla layout ("size", "palette"/"palettes", "blocks", "entities").
 * Blocks are matched by id only (block-state properties are ignored); unknown ids become air.
 */
public class StructureTemplate {
    private static final Set<String> WARNED = new HashSet<>();
    private final List<List<BlockInfo>> palettes = new ArrayList<>();
    private final List<EntityInfo> entityInfoList = new ArrayList<>();
    private Vec3i size = Vec3i.ZERO;

    private record BlockInfo(BlockPos pos, BlockState state) {
    }

    private record EntityInfo(Vec3 pos, CompoundTag nbt) {
    }

    /** Stand-in for load(HolderGetter<Block>, CompoundTag): reads the vanilla template layout. */
    public void load(CompoundTag tag) {
        palettes.clear();
        entityInfoList.clear();
        ListTag sizeTag = tag.getList("size", Tag.TAG_INT);
        size = new Vec3i(sizeTag.getInt(0), sizeTag.getInt(1), sizeTag.getInt(2));
        ListTag blocks = tag.getList("blocks", Tag.TAG_COMPOUND);
        if (tag.contains("palettes", Tag.TAG_LIST)) {
            ListTag all = tag.getList("palettes", Tag.TAG_LIST);
            for (int i = 0; i < all.size(); i++) {
                palettes.add(readBlocks(all.getList(i), blocks));
            }
        } else {
            palettes.add(readBlocks(tag.getList("palette", Tag.TAG_COMPOUND), blocks));
        }
        ListTag entities = tag.getList("entities", Tag.TAG_COMPOUND);
        for (int i = 0; i < entities.size(); i++) {
            CompoundTag e = entities.getCompound(i);
            ListTag pos = e.getList("pos", Tag.TAG_DOUBLE);
            entityInfoList.add(new EntityInfo(new Vec3(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2)), e.getCompound("nbt")));
        }
    }

    private static List<BlockInfo> readBlocks(ListTag palette, ListTag blocks) {
        List<BlockState> states = new ArrayList<>();
        for (int i = 0; i < palette.size(); i++) {
            String name = palette.getCompound(i).getString("Name");
            ResourceLocation id = ResourceLocation.tryParse(name);
            if (id == null || !BuiltInRegistries.BLOCK.containsKey(id)) {
                if (WARNED.add(name)) {
                    System.err.println("[StructureTemplate] unknown block '" + name + "', placing air");
                }
            }
            Block block = BuiltInRegistries.BLOCK.get(id);
            states.add(block.defaultBlockState());
        }
        List<BlockInfo> out = new ArrayList<>();
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag b = blocks.getCompound(i);
            ListTag pos = b.getList("pos", Tag.TAG_INT);
            int state = b.getInt("state");
            if (state >= 0 && state < states.size()) {
                // Any block-entity nbt on a block entry is dropped here, whereas vanilla keeps it
                // and places it with the block.
                out.add(new BlockInfo(new BlockPos(pos.getInt(0), pos.getInt(1), pos.getInt(2)), states.get(state)));
            }
        }
        return out;
    }

    /** Places blocks (and entities unless ignored) at offset, mirrored/rotated around the settings' pivot. */
    public boolean placeInWorld(ServerLevelAccessor level, BlockPos offset, BlockPos pos, StructurePlaceSettings settings,
                                RandomSource random, int flags) {
        // The pos argument is ignored here, whereas vanilla passes it to the structure processors.
        if (palettes.isEmpty()) {
            return false;
        }
        // Picks with the random argument in this stub, whereas vanilla asks the place settings for
        // the palette.
        List<BlockInfo> blocks = palettes.get(palettes.size() == 1 ? 0 : random.nextInt(palettes.size()));
        if (blocks.isEmpty()) {
            return false;
        }
        for (BlockInfo info : blocks) {
            BlockPos target = transform(info.pos(), settings.getMirror(), settings.getRotation(), settings.getRotationPivot()).offset(offset);
            level.setBlock(target, info.state(), flags);
        }
        if (!settings.isIgnoreEntities()) {
            for (EntityInfo info : entityInfoList) {
                ResourceLocation id = ResourceLocation.tryParse(info.nbt().getString("id"));
                if (id == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
                    continue;
                }
                EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(id);
                Entity entity = type.create(level.getLevel());
                if (entity == null) {
                    continue;
                }
                entity.load(info.nbt());
                Vec3 p = transform(info.pos(), settings.getMirror(), settings.getRotation(), settings.getRotationPivot())
                        .add(offset.getX(), offset.getY(), offset.getZ());
                entity.moveTo(p.x, p.y, p.z);
                level.addFreshEntityWithPassengers(entity);
            }
        }
        return true;
    }

    public static BlockPos transform(BlockPos target, Mirror mirror, Rotation rotation, BlockPos pivot) {
        Vec3 v = transform(new Vec3(target.getX(), target.getY(), target.getZ()), mirror, rotation, pivot);
        return new BlockPos((int) Math.round(v.x), target.getY(), (int) Math.round(v.z));
    }

    /** Mirror across the template axes, then rotate about the pivot's vertical axis. */
    public static Vec3 transform(Vec3 target, Mirror mirror, Rotation rotation, BlockPos pivot) {
        // Uses the block-grid formula for entity positions too, whereas vanilla mirrors to 1 - x
        // or 1 - z and rotates about the pivot cell's far edge; for example, 0.5,y,0.5 turned
        // clockwise 90 about the zero pivot gives -0.5,y,0.5 here but 0.5,y,0.5 in vanilla.
        double x = target.x;
        double z = target.z;
        if (mirror == Mirror.LEFT_RIGHT) {
            z = -z;
        } else if (mirror == Mirror.FRONT_BACK) {
            x = -x;
        }
        double dx = x - pivot.getX();
        double dz = z - pivot.getZ();
        double rx;
        double rz;
        switch (rotation) {
            case CLOCKWISE_90 -> {
                rx = -dz;
                rz = dx;
            }
            case CLOCKWISE_180 -> {
                rx = -dx;
                rz = -dz;
            }
            case COUNTERCLOCKWISE_90 -> {
                rx = dz;
                rz = -dx;
            }
            default -> {
                rx = dx;
                rz = dz;
            }
        }
        return new Vec3(pivot.getX() + rx, target.y, pivot.getZ() + rz);
    }
}
