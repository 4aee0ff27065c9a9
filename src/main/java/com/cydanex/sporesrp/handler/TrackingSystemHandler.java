package com.cydanex.sporesrp.handler;

import com.cydanex.sporesrp.Config;
import com.cydanex.sporesrp.SporeSRP;
import com.cydanex.sporesrp.data.WorldEvolutionData;
import com.cydanex.sporesrp.phase.PhaseChangeEvent;
import com.cydanex.sporesrp.util.SporeEntityHelper;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/**
 * Tracking system handler
 * Manages the spore:marker effect on spore entities
 * 
 * - Event-driven: PhaseChangeEvent triggers a full update
 * - New spawns get the marker for the current phase
 */
public class TrackingSystemHandler {
    
    // Cache the effect to avoid repeated lookups
    private static MobEffect markerEffect = null;

    /**
     * Get spore:marker MobEffect (cached)
     */
    private static MobEffect getMarkerEffect() {
        if (markerEffect == null) {
            // A failed lookup leaves the cache null, so the lookup and the warning are repeated on
            // each later call.
            markerEffect = BuiltInRegistries.MOB_EFFECT.get(ResourceLocation.parse("spore:marker"));
            if (markerEffect == null) {
                SporeSRP.LOGGER.warn("spore:marker effect not found! Tracking system disabled.");
            }
        }
        return markerEffect;
    }

    /**
     * Apply marker effect to specific entity with given amplifier
     * Amplifier 0 means no effect applied
     * 
     * @param entity The entity to apply effect to
     * @param amplifier The effect amplifier
     */
    public static void applyMarkerToEntity(LivingEntity entity, int amplifier) {
        MobEffect effect = getMarkerEffect();
        // Amplifier 0 or less applies nothing, so phase 0 gives entities no marker.
        if (effect == null || amplifier <= 0) {
            return;
        }
        
        // Apply effect with very long duration (Integer.MAX_VALUE ticks)
        // ambient=false, visible=false (no particles)
        entity.addEffect(new MobEffectInstance(
            BuiltInRegistries.MOB_EFFECT.wrapAsHolder(effect),
            Integer.MAX_VALUE,
            amplifier,
            false,  // ambient
            false   // visible (no particles)
        ));
    }

    /**
     * Remove marker effect from entity
     */
    public static void clearMarker(LivingEntity entity) {
        MobEffect effect = getMarkerEffect();
        if (effect != null) {
            entity.removeEffect(BuiltInRegistries.MOB_EFFECT.wrapAsHolder(effect));
        }
    }

    /**
     * Update all spore entities in level with current phase amplifier
     * Apply marker effect with amplifier based on phase
     */
    public static void updateAllMarkers(ServerLevel level, int phase) {
        if (!Config.COMMON.enableTracking.get()) {
            return;
        }
        
        // Cap amplifier at maxMarkerAmplifier
        int amplifier = Math.min(phase, Config.COMMON.maxMarkerAmplifier.get());
        
        // Iterate through all entities in the level
        level.getEntities().getAll().forEach(entity -> {
            if (entity instanceof LivingEntity living && SporeEntityHelper.isSporeEntity(living)) {
                // The old marker goes first: a lower amplifier would not replace a higher one, and
                // at amplifier 0 nothing is applied again.
                clearMarker(living);
                applyMarkerToEntity(living, amplifier);
            }
        });
    }

    // ========================================================================
    // Event Handlers (Event-driven updates)
    // ========================================================================

    /**
     * Handle phase change event - refresh all markers
     */
    @SubscribeEvent
    public void onPhaseChange(PhaseChangeEvent event) {
        if (!Config.COMMON_SPEC.isLoaded()) {
            return;
        }
        
        if (!Config.COMMON.enableTracking.get()) {
            return;
        }
        
        ServerLevel level = event.getLevel();
        int newPhase = event.getNewPhase();
        
        updateAllMarkers(level, newPhase);
    }

    /**
     * When spore entity joins world, apply current phase amplifier to it.
     */
    @SubscribeEvent
    public void onEntityJoin(EntityJoinLevelEvent event) {
        // Ignore client side
        if (event.getLevel().isClientSide()) {
            return;
        }
        
        // Config check
        if (!Config.COMMON_SPEC.isLoaded()) {
            return;
        }
        
        if (!Config.COMMON.enableTracking.get()) {
            return;
        }
        
        // Check if it's a spore entity
        if (!(event.getEntity() instanceof LivingEntity living)) {
            return;
        }
        
        if (!SporeEntityHelper.isSporeEntity(living)) {
            return;
        }
        
        // Get current phase from world data
        if (!(event.getLevel() instanceof ServerLevel serverLevel)) {
            return;
        }
        
        WorldEvolutionData data = WorldEvolutionData.get(serverLevel);
        int phase = data.getEvolutionPhase();
        
        // Apply marker with current phase amplifier
        int amplifier = Math.min(phase, Config.COMMON.maxMarkerAmplifier.get());
        // The entity only gains the marker when the amplifier is above 0; an existing marker is
        // never cleared here.
        if (amplifier > 0) {
            applyMarkerToEntity(living, amplifier);
        }
    }
}
