package com.cydanex.sporesrp.handler;

import com.cydanex.sporesrp.Config;
import com.cydanex.sporesrp.SporeSRP;
import com.cydanex.sporesrp.data.WorldEvolutionData;
import com.cydanex.sporesrp.util.SpawnPositionHelper;
import com.cydanex.sporesrp.util.SporeEntityHelper;

import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Support system handler
 * When any spore entity is hurt, there is a chance to summon support based on its infection level
 * Mind hits only summon Verva
 * 
 * Cooldowns are keyed by entity UUID; expired records are cleaned up periodically
 */
public class SupportSystemHandler {
    
    private static final Random RANDOM = new Random();
    
    // Cooldown map: Entity UUID -> Cooldown end time (game time)
    private static final ConcurrentHashMap<UUID, Long> COOLDOWNS = new ConcurrentHashMap<>();
    
    // Minds list
    private static final List<String> MINDS = List.of(
        "spore:proto",
        "spore:hivetumor"
    );
    
    // Cleanup interval (5 minutes = 6000 ticks)
    private static final long CLEANUP_INTERVAL = 6000L;
    /**
     * Tick of the last cooldown sweep in server tick counts; it starts at 0, so the first sweep
     * runs once the server reaches 6000 ticks.
     */
    private static long lastCleanupTick = 0;
    
    @SubscribeEvent
    public void onLivingDamagePre(LivingDamageEvent.Pre event) {
        // Prevent executing on client side
        if (event.getEntity().level().isClientSide()) {
            return;
        }
        
        // Config readiness check
        if (!Config.COMMON_SPEC.isLoaded()) {
            return;
        }
        
        // Check if support system is enabled
        if (!Config.COMMON.enableSupportSystem.get()) {
            return;
        }
        
        // Only process if target is LivingEntity
        if (!(event.getEntity() instanceof LivingEntity)) {
            return;
        }
        // Support only fires for spore-namespace victims hit by a living attacker, so
        // environmental damage never summons help.
        LivingEntity victim = event.getEntity();
        
        // Check if being attacked by LivingEntity
        if (!(event.getContainer().getSource().getEntity() instanceof LivingEntity)) {
            return;
        }
        
        // Check if target is spore entity
        ResourceLocation victimId = BuiltInRegistries.ENTITY_TYPE.getKey(victim.getType());
        if (victimId == null || !"spore".equals(victimId.getNamespace())) {
            return;
        }
        // Excluded: scent (support system does not trigger)
        if (victimId.toString().equals("spore:scent")) {
            return;
        }
        
        // Only process on server side
        if (!(victim.level() instanceof ServerLevel serverLevel)) {
            return;
        }
        
        // Cooldown end times are stored in this level's game time, so a UUID's cooldown is
        // measured against whichever level the victim is in.
        long currentTime = serverLevel.getGameTime();
        UUID victimUUID = victim.getUUID();
        
        // Check cooldown using UUID
        Long cooldownEnd = COOLDOWNS.get(victimUUID);
        if (cooldownEnd != null) {
            // An expired entry is removed here, so the periodic sweep only has to catch entries
            // that are never hit again.
            if (currentTime < cooldownEnd) {
                // Still in cooldown
                return;
            } else {
                // Cooldown expired, clean up
                COOLDOWNS.remove(victimUUID);
            }
        }
        
        // Check cooldown 
        if (cooldownEnd != null && currentTime < cooldownEnd) {
            // This check never returns, because any active cooldown has already returned above.
            return;
        }
        
        // Get world phase
        WorldEvolutionData data = WorldEvolutionData.get(serverLevel);
        int phase = data.getEvolutionPhase();
        
        // Get entity infection level
        int level = SporeEntityHelper.getInfectedLevel(victim);
        
        // Calculate summon probability: Base chance + (Phase * Increment)
        double baseChance = Config.COMMON.supportBaseChance.get() + (phase * Config.COMMON.supportPhaseIncrement.get());
        
        // Apply level multiplier
        List<? extends Double> multipliers = Config.COMMON.supportLevelMultipliers.get();
        // A level outside the multiplier list uses 1.0; a negative level would make get throw.
        double multiplier = (level < multipliers.size()) ? multipliers.get(level) : 1.0;
        // With a multiplier of 2.0 the example's 0.11 becomes 0.22.
        double finalChance = baseChance * multiplier;
        
        // Clamp chance to maximum 1.0
        if (finalChance > 1.0) {
            finalChance = 1.0;
        }
        
        // Random roll
        if (RANDOM.nextDouble() > finalChance) {
            // A final chance of 0 can still pass the roll when nextDouble returns exactly 0.0.
            return;
        }
        
        // Set cooldown (current + cooldown seconds)
        int cooldownTicks = Config.COMMON.supportCooldownSeconds.get() * 20;
        // The cooldown is set before any summoning, so a failed summon still blocks support for
        // this victim; 30 seconds becomes 600 ticks.
        COOLDOWNS.put(victimUUID, currentTime + cooldownTicks);
        
        // Check if it's a mind hit
        String victimName = victimId.toString();
        boolean isMind = MINDS.contains(victimName);
        
        if (isMind) {
            // Mind hit: only summon Verva
            handleMindSupport(victim, level, serverLevel);
        } else {
            // Normal spore hit
            handleNormalSupport(victim, level, serverLevel);
        }
    }
    
    /**
     * Handle normal spore hit support
     */
    private void handleNormalSupport(LivingEntity victim, int level, ServerLevel world) {
        // 1. Lower level spawn (Level - 1, minimum 0)
        int lowerLevel = level - 1;
        // Level 0 has no lower level, so it summons once from its own level instead.
        if (lowerLevel >= 0) {
            summonFromLevel(lowerLevel, world, victim);
        } else {
            // 若下级不存在，用本级生物替代一次
            summonFromLevel(level, world, victim);
        }
        
        // 2. Support mound (if no mound nearby)
        if (RANDOM.nextDouble() < Config.COMMON.supportMoundChance.get()) {
            summonMound(world, victim);
        }
        
        // 3. Same level spawn
        if (RANDOM.nextDouble() < Config.COMMON.supportSameLevelChance.get()) {
            summonFromLevel(level, world, victim);
        }
        
        // 4. Lower second level spawn
        if (lowerLevel >= 0 && RANDOM.nextDouble() < Config.COMMON.supportSecondLowerChance.get()) {
            summonFromLevel(lowerLevel, world, victim);
        }
        
        // 5. scent (if no scent nearby)
        if (RANDOM.nextDouble() < Config.COMMON.supportScentChance.get()) {
            summonScent(world, victim);
        }
    }
    
    /**
     * Handle mind hit support
     * Only summon Verva
     */
    private void handleMindSupport(LivingEntity victim, int level, ServerLevel world) {
        // Only summon Verva
        // 1. Main summon
        summonVerva(world, victim);
        
        // 2. Support mound (if no mound nearby)
        if (RANDOM.nextDouble() < Config.COMMON.supportMoundChance.get()) {
            summonMound(world, victim);
        }
        
        // 3. Same level spawn
        if (RANDOM.nextDouble() < Config.COMMON.supportSameLevelChance.get()) {
            summonVerva(world, victim);
        }
        
        // 4. Lower second level spawn
        if (RANDOM.nextDouble() < Config.COMMON.supportSecondLowerChance.get()) {
            summonVerva(world, victim);
        }
        
        // 5. scent (if no scent nearby)
        if (RANDOM.nextDouble() < Config.COMMON.supportScentChance.get()) {
            summonScent(world, victim);
        }
    }
    
    /**
     * Spawn entity from specified level
     */
    private void summonFromLevel(int targetLevel, ServerLevel world, LivingEntity center) {
        // Get pool for corresponding level
        List<? extends String> fullPool;
        
        // Only levels 0 to 2 have pools; for any other level no entity is summoned.
        switch (targetLevel) {
            case 0 -> fullPool = SporeEntityHelper.getSmallPool();
            case 1 -> fullPool = SporeEntityHelper.getMediumPool();
            case 2 -> fullPool = SporeEntityHelper.getLargePool();
            default -> {
                // Other levels are not handled
                return;
            }
        }
        
        // Filter out organoids and bosses
        List<String> pool = fullPool.stream()
            .filter(id -> !SporeEntityHelper.getOrganoids().contains(id))
            .filter(id -> !SporeEntityHelper.getBossPool().contains(id))
            .collect(Collectors.toList());
        
        if (pool.isEmpty()) {
            return;
        }
        
        // Randomly select an entity
        String typeName = pool.get(RANDOM.nextInt(pool.size()));
        
        // Spawn entity
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(ResourceLocation.parse(typeName)).orElse(null);
        if (type == null) {
            return;
        }
        
        // Entities summoned by support get a cooldown of their own in summonEntity, so they cannot
        // chain-summon right away.
        summonEntity(type, world, center);
    }
    
    /**
     * Spawn mound (if no mound nearby)
     */
    private void summonMound(ServerLevel world, LivingEntity center) {
        BlockPos centerPos = center.blockPosition();
        // The 15-block radius inflates the victim's block cell into a 31-block cube, not a sphere.
        double checkRadius = 15.0;
        
        // Check if nearby has mound
        if (hasNearbyMound(world, centerPos, checkRadius)) {
            return;
        }
        
        // Spawn mound
        EntityType<?> moundType = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse("spore:mound"));
        if (moundType != null) {
            summonEntity(moundType, world, center);
        }
    }
    
    /**
     * Spawn scent (if no scent nearby)
     */
    private void summonScent(ServerLevel world, LivingEntity center) {
        BlockPos centerPos = center.blockPosition();
        double checkRadius = 15.0;
        
        // 检查附近是否有 scent
        if (hasNearbyScent(world, centerPos, checkRadius)) {
            return;
        }
        
        // Spawn scent
        EntityType<?> scentType = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse("spore:scent"));
        if (scentType == null) {
            return;
        }
        
        // Use SpawnPositionHelper to find a spawn position within the configured distances
        double minDist = Config.COMMON.supportMinSpawnDistance.get();
        double maxDist = Config.COMMON.supportMaxSpawnDistance.get();
        
        BlockPos spawnPos = SpawnPositionHelper.findSpawnPos(world, center, minDist, maxDist);
        if (spawnPos == null) {
            return;
        }
        
        // Instantiate scent entity
        LivingEntity scent = (LivingEntity) scentType.create(world);
        // The scent is added without a cooldown entry, but scents never trigger support.
        if (scent == null) {
            return;
        }
        
        // Set scent position directly
        scent.setPos(spawnPos.getX() + 0.5, spawnPos.getY(), spawnPos.getZ() + 0.5);
        
        // Add scent to world
        world.addFreshEntity(scent);
    }
    
    /**
     * Spawn Verva
     */
    private void summonVerva(ServerLevel world, LivingEntity center) {
        double minDist = Config.COMMON.supportMinSpawnDistance.get();
        double maxDist = Config.COMMON.supportMaxSpawnDistance.get();
        
        BlockPos spawnPos = SpawnPositionHelper.findSpawnPos(world, center, minDist, maxDist);
        if (spawnPos == null) {
            return;
        }
        
        double x = spawnPos.getX() + 0.5;
        double y = spawnPos.getY();
        double z = spawnPos.getZ() + 0.5;
        
        // Spawn Verva via the summon command
        String entityId = "spore:verva";
        // Locale.ROOT keeps the decimal point a dot so the command parses on any server locale;
        // coordinates are rounded to two places.
        String command = String.format(Locale.ROOT, "summon %s %.2f %.2f %.2f", entityId, x, y, z);
        
        // Permission level 4 lets the summon command run whatever the server's command rules; the
        // output is suppressed so nothing is sent to chat. The source is moved to the mind's level.
        CommandSourceStack source = world.getServer().createCommandSourceStack()
            .withLevel(world)
            .withPermission(4)
            .withSuppressedOutput();
        
        // Verva is spawned through the command, so it gets no support cooldown entry and no
        // join-time handling beyond what the command itself causes.
        world.getServer().getCommands().performPrefixedCommand(source, command);
    }
    
    /**
     * Spawn entity and set cooldown
     */
    private void summonEntity(EntityType<?> type, ServerLevel world, LivingEntity center) {
        // Instantiate entity
        LivingEntity newMob = (LivingEntity) type.create(world);
        if (newMob == null) {
            return;
        }
        
        // Find spawn position using SpawnPositionHelper
        double minDist = Config.COMMON.supportMinSpawnDistance.get();
        double maxDist = Config.COMMON.supportMaxSpawnDistance.get();
        
        BlockPos spawnPos = SpawnPositionHelper.findSpawnPos(world, center, minDist, maxDist);
        if (spawnPos == null) {
            return;
        }
        
        // Set entity position
        newMob.setPos(spawnPos.getX() + 0.5, spawnPos.getY(), spawnPos.getZ() + 0.5);
        
        // Add entity to world
        world.addFreshEntity(newMob);
        
        // Set cooldown using UUID
        int cooldownTicks = Config.COMMON.supportCooldownSeconds.get() * 20;
        COOLDOWNS.put(newMob.getUUID(), world.getGameTime() + cooldownTicks);
    }
    
    /**
     * Check if nearby has mound
    */
    private static boolean hasNearbyMound(ServerLevel world, BlockPos center, double radius) {
        AABB box = new AABB(center).inflate(radius);
        return !world.getEntitiesOfClass(
            LivingEntity.class,
            box,
            e -> {
                ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType());
                return id != null && "spore:mound".equals(id.toString());
            }
        ).isEmpty();
    }
    
    /**
     * Check if nearby has scent
     */
    private static boolean hasNearbyScent(ServerLevel world, BlockPos center, double radius) {
        AABB box = new AABB(center).inflate(radius);
        return !world.getEntitiesOfClass(
            LivingEntity.class,
            box,
            e -> {
                ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType());
                return id != null && "spore:scent".equals(id.toString());
            }
        ).isEmpty();
    }
    
    /**
     * Server tick event - clean up expired cooldowns periodically
     */
    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        if (!Config.COMMON_SPEC.isLoaded()) {
            return;
        }
        
        long currentTick = event.getServer().getTickCount();
        
        // Check if it's time to run cleanup (every 5 minutes); a last tick ahead of now is from an
        // earlier session and starts over
        if (lastCleanupTick > currentTick) lastCleanupTick = currentTick;
        if (currentTick - lastCleanupTick < CLEANUP_INTERVAL) {
            return;
        }
        
        lastCleanupTick = currentTick;
        
        // Cooldown end times are stored in game time
        long currentGameTime = event.getServer().overworld().getGameTime();
        
        // Clean up expired cooldowns
        int removed = 0;
        var iterator = COOLDOWNS.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            if (entry.getValue() == null || entry.getValue() < currentGameTime) {
                iterator.remove();
                removed++;
            }
        }
        
        if (removed > 0) {
            SporeSRP.LOGGER.debug("SupportSystem: cleaned up {} expired cooldown entries", removed);
        }
    }
}
