package com.cydanex.sporesrp.handler;

import com.cydanex.sporesrp.Config;
import com.cydanex.sporesrp.data.WorldEvolutionData;
import com.cydanex.sporesrp.phase.PhaseEffects;

import java.util.List;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Handler for new spore entity spawn and spawn monitoring
 */
public class SpawnEventListener {

    private static final Random RANDOM = new Random();

    /**
     * Removal is deferred to the server tick rather than done inside the join event; the
     * concurrent queue lets entities be added and drained without extra locking.
     */
    private static final Queue<LivingEntity> pendingRemovals = new ConcurrentLinkedQueue<>();

    /**
     * New spore entity spawn hook
     */
    @SubscribeEvent
    public void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (!Config.COMMON_SPEC.isLoaded()) {
            return;
        }
        if (event.getLevel().isClientSide) {
            return;
        }

        // Only living entities in the "spore" namespace are handled; any other entity falls
        // through to the final return with no effect.
        if (event.getEntity() instanceof LivingEntity living) {
            ResourceLocation regName = BuiltInRegistries.ENTITY_TYPE.getKey(living.getType());
            if (regName == null) {
                return;
            }
            if ("spore".equals(regName.getNamespace())) {
                // First determine if it's a server world
                if (event.getLevel() instanceof ServerLevel serverLevel) {
                    WorldEvolutionData data = WorldEvolutionData.get(serverLevel);

                    // If cleared, mark for removal
                    if (data.isPurified()) {
                        // A purified world never keeps spore entities: the entity is queued and
                        // skips phase attributes and builder marking.
                        pendingRemovals.add(living);
                        return;
                    }

                    // If this entity is a scent and a full hivemind entity is right next to it,
                    // disable its gravity and stop its movement
                    if ("spore:scent".equals(regName.toString())) {
                        // The box is inflated by one block so the search also catches hiveminds
                        // whose centres lie up to one block away; the squared-distance test below
                        // then keeps only those within exactly 1.0.
                        AABB box = living.getBoundingBox().inflate(1.0);
                        List<LivingEntity> nearby =
                            serverLevel.getEntitiesOfClass(LivingEntity.class, box,
                                e -> e.isAlive() && FullHivemindHandler.isFullHivemind(e) && e.distanceToSqr(living) <= 1.0);
                        if (!nearby.isEmpty()) {
                            living.setNoGravity(true);
                            living.setDeltaMovement(0, 0, 0);
                        }
                    }

                    PhaseEffects.applyAttributesToNewEntity(living, serverLevel);

                    // Randomly mark a gastgaber as builder
                    if ("spore:gastgaber".equals(regName.toString())) {
                        double chance = Config.COMMON.gastgaberBuilderSpawnChance.get();
                        // With a chance of 0.0 no gastgaber becomes a builder, and with 1.0 every
                        // one does, because nextDouble returns a value in [0, 1). A builder joining
                        // again (loaded) is not marked anew, so it keeps its points and cooldown.
                        if (!GastgaberBuilderHandler.isBuilder(living) && RANDOM.nextDouble() < chance) {
                            GastgaberBuilderHandler.markAsBuilder(living);
                        }
                    }
                }
            }
            return;
        }
    }
    
    /**
     * Server tick event - handle queued removals
     */
    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        if (!Config.COMMON_SPEC.isLoaded()) {
            return;
        }

        // Batch process (avoid overload), maximum 50 per tick
        int processed = 0;
        // At most 50 queued entities are handled per tick, so 120 queued removals take three ticks
        // (50, 50, 20).
        while (!pendingRemovals.isEmpty() && processed < 50) {
            LivingEntity entity = pendingRemovals.poll();
            // The entity may already be dead or discarded by the time it is polled, so it is only
            // discarded while still alive.
            if (entity != null && entity.isAlive()) {
                entity.discard();
            }
            processed++;
        }
    }

    /**
     * Clear the queue of pending removals
     */
    public static void clearPendingRemovals() {
        // This drops queued removals without discarding them; those entities stay in the world.
        pendingRemovals.clear();
    }
}
