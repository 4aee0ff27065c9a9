// Host example (stand-in for the game client's input): the player's own actions, each posting the
// NeoForge event the game posts for it. See README.md for the console syntax.
package host;

import java.util.Comparator;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.core.Direction;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.player.CanPlayerSleepEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

final class PlayerActions {
    private final ServerPlayer player;

    PlayerActions(ServerPlayer player) {
        this.player = player;
    }

    /** Runs the line if it is an action; false when it is not one (then it is a command). */
    boolean handle(String line) {
        String[] a = line.split("\\s+");
        ServerLevel level = player.serverLevel();
        switch (a[0]) {
            case "place" -> place(level, pos(a), BuiltInRegistries.BLOCK.get(ResourceLocation.parse(a[4])).defaultBlockState());
            case "use" -> {
                BlockPos pos = pos(a);
                // Only the event is posted; the clicked block's own right-click behaviour never
                // runs, as it would in the game.
                NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos,
                        new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)));
            }
            case "break" -> {
                BlockPos pos = pos(a);
                BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(level, pos, level.getBlockState(pos), player);
                // An uncanceled break just removes the block, with no drops or experience, unlike
                // a survival break in the game.
                if (!NeoForge.EVENT_BUS.post(event).isCanceled()) level.removeBlock(pos, false);
            }
            case "attack" -> {
                Entity target = target(level, a[1]);
                if (target != null) player.attack(target);
            }
            case "shoot" -> {
                Entity target = target(level, a[1]);
                if (target == null) return true;
                Arrow arrow = new Arrow(level, player, new ItemStack(Items.ARROW), player.getMainHandItem());
                ProjectileImpactEvent event = new ProjectileImpactEvent(arrow, new EntityHitResult(target));
                if (!NeoForge.EVENT_BUS.post(event).isCanceled()) {
                    // The hit deals a fixed 6 damage with no arrow flight, where the game's arrow
                    // damage depends on its speed.
                    target.hurt(level.damageSources().arrow(arrow, player), 6.0F);
                }
            }
            case "sleep" -> {
                // With a null problem and no bed, the game's own sleep checks are skipped; only
                // listeners can refuse.
                CanPlayerSleepEvent event = NeoForge.EVENT_BUS.post(new CanPlayerSleepEvent(player, player.blockPosition(), null));
                if (event.getProblem() == null) {
                    // The only player sleeps, so the night is skipped to the next morning.
                    level.setDayTime((level.getDayTime() / 24000L + 1) * 24000L);
                    System.out.println("[host] Dev slept until morning");
                } else {
                    System.out.println("[host] Dev can't sleep: " + event.getProblem());
                }
            }
            case "pickup" -> {
                ItemStack stack = stack(a);
                ItemEntity item = new ItemEntity(level, player.getX(), player.getY(), player.getZ(), stack.copy());
                level.addFreshEntity(item);
                // Only the Post event fires, and before the inventory add; the game posts a Pre
                // event first and Post after the add.
                NeoForge.EVENT_BUS.post(new ItemEntityPickupEvent.Post(player, item, stack.copy()));
                player.getInventory().add(stack);
                item.discard();
            }
            case "craft" -> {
                ItemStack stack = stack(a);
                NeoForge.EVENT_BUS.post(new PlayerEvent.ItemCraftedEvent(player, stack.copy(), null));
                player.getInventory().add(stack);
            }
            case "open" -> NeoForge.EVENT_BUS.post(new PlayerContainerEvent.Open(player, new AbstractContainerMenu()));
            default -> {
                return false;
            }
        }
        return true;
    }

    private void place(ServerLevel level, BlockPos pos, BlockState state) {
        BlockState old = level.getBlockState(pos);
        level.setBlock(pos, state, 3);
        // A canceled placement is undone, as the game does.
        if (NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level, pos, state, player)).isCanceled()) {
            level.setBlock(pos, old, 3);
        }
    }

    private static BlockPos pos(String[] a) {
        return new BlockPos(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]));
    }

    private static ItemStack stack(String[] a) {
        int count = a.length > 2 ? Integer.parseInt(a[2]) : 1;
        return new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(a[1])), count);
    }

    /** An entity by UUID, or the nearest living one of an entity type id. */
    private Entity target(ServerLevel level, String name) {
        try {
            return level.getEntity(UUID.fromString(name));
        } catch (IllegalArgumentException notUuid) {
            ResourceLocation id = ResourceLocation.parse(name.replace("@e[type=", "").replace("]", ""));
            return level.getEntitiesOfClass(LivingEntity.class, new AABB(player.blockPosition()).inflate(256),
                            e -> id.equals(BuiltInRegistries.ENTITY_TYPE.getKey(e.getType())))
                    .stream().min(Comparator.comparingDouble(player::distanceToSqr)).orElse(null);
        }
    }
}
