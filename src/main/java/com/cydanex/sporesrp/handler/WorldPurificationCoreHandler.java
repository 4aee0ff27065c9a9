/*
 * Starts the purification battle when a player places a beacon that passes a series of structure
 * checks, and otherwise shows the player the first check that failed in the action bar. The checks
 * run in a fixed order: a full 3x3 mineral base under the beacon, a world purification core within
 * 8 blocks on each axis, open sky above that core, and an 11x11 area eight layers high around the
 * beacon with nothing else in it. Only when all four pass is PurificationBattle asked to start,
 * and its result decides between the success and already-active messages.
 */
package com.cydanex.sporesrp.handler;

import com.cydanex.sporesrp.Config;
import com.cydanex.sporesrp.battle.PurificationBattle;
import com.cydanex.sporesrp.block.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

public class WorldPurificationCoreHandler {
    
    @SubscribeEvent
    public void onBlockPlaced(BlockEvent.EntityPlaceEvent event) {
        // Placements on the client are ignored, so the checks and the battle start run only on the
        // server.
        if (event.getLevel().isClientSide()) {
            return;
        }
        
        if (!Config.COMMON_SPEC.isLoaded()) {
            return;
        }

        // Check if purification battle is enabled
        if (!Config.COMMON.enablePurificationBattle.get()) {
            return;
        }
        
        // Only a player can receive the failure messages, so placements by any other entity are
        // skipped.
        if (!(event.getEntity() instanceof Player player)) {
            return;
        }
        
        if (!event.getPlacedBlock().is(Blocks.BEACON)) {
            return;
        }
        
        Level level = (Level) event.getLevel();
        BlockPos beaconPos = event.getPos();
        
        //  Check beacon base: required to be 3x3 iron/gold/diamond/emerald block
        int baseBlockCount = 0;
        // Counts the nine blocks in the layer right under the beacon. Any mix of the four mineral
        // blocks counts, so 8 iron blocks plus 1 dirt gives 8 and fails.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                BlockPos check = beaconPos.offset(dx, -1, dz);
                Block block = level.getBlockState(check).getBlock();
                if (block == Blocks.IRON_BLOCK ||
                    block == Blocks.GOLD_BLOCK ||
                    block == Blocks.DIAMOND_BLOCK ||
                    block == Blocks.EMERALD_BLOCK) {
                    baseBlockCount++;
                }
            }
        }
        if (baseBlockCount != 9) {
            player.displayClientMessage(Component.translatable("sporesrp.finalbattle.incomplete_beacon"), true);
            return;
        }
        
        //  Search world purification core nearby
        BlockPos corePos = null;
        // Scans a 17x17x17 cube centred on the beacon. The breaks keep the first core found in dx,
        // then dz, then dy order, so with several cores the one with the lowest dx is used.
        for (int dx = -8; dx <= 8; dx++) {
            for (int dz = -8; dz <= 8; dz++) {
                for (int dy = -8; dy <= 8; dy++) {
                    BlockPos check = beaconPos.offset(dx, dy, dz);
                    if (level.getBlockState(check).is(ModBlocks.WORLD_PURIFICATION_CORE.get())) {
                        corePos = check;
                        break;
                    }
                }
                if (corePos != null) break;
            }
            if (corePos != null) break;
        }
        
        if (corePos == null) {
            player.displayClientMessage(Component.translatable("sporesrp.finalbattle.no_core"), true);
            return;
        }
        
        // Check sky open
        boolean canSeeSky = true;
        // Walks every block above the core up to the build height. Any non-air block fails the
        // check, including the beacon itself when it sits in the core's column.
        for (int dy = 1; corePos.getY() + dy < level.getMaxBuildHeight(); dy++) {
            BlockPos skyCheck = corePos.above(dy);
            if (!level.getBlockState(skyCheck).isAir()) {
                canSeeSky = false;
                break;
            }
        }
        if (!canSeeSky) {
            player.displayClientMessage(Component.translatable("sporesrp.finalbattle.no_sky"), true);
            return;
        }


        // Check battle field area not contains other misc blocks
        boolean hasMisc = false;
        // Covers one layer below the beacon to six layers above it. Air, the beacon and the core
        // are allowed anywhere in this box. Mineral blocks are allowed anywhere in the base layer,
        // not just under the beacon, so an iron block at beacon height fails.
        for (int dx = -5; dx <= 5; dx++) {
            for (int dz = -5; dz <= 5; dz++) {
                for (int dy = -1; dy <= 6; dy++) {
                    BlockPos check = beaconPos.offset(dx, dy, dz);
                    Block block = level.getBlockState(check).getBlock();
                    if (block == Blocks.AIR || block == Blocks.CAVE_AIR) {
                        continue;
                    }
                    if (check.equals(beaconPos)) {
                        continue;
                    }
                    if (block == ModBlocks.WORLD_PURIFICATION_CORE.get()) {
                        continue;
                    }
                    if (check.getY() == beaconPos.getY() - 1) {
                        if (block == Blocks.IRON_BLOCK ||
                            block == Blocks.GOLD_BLOCK ||
                            block == Blocks.DIAMOND_BLOCK ||
                            block == Blocks.EMERALD_BLOCK) {
                            continue;
                        }
                    }
                    hasMisc = true;
                    break;
                }
                if (hasMisc) break;
            }
            if (hasMisc) break;
        }
        
        if (hasMisc) {
            player.displayClientMessage(Component.translatable("sporesrp.finalbattle.misc_blocks"), true);
            return;
        }
        
        // All check pass, start final battle
        if (level instanceof ServerLevel serverLevel) {
            // A false result means a battle is already running, and the player is told so instead.
            boolean success = PurificationBattle.getInstance().startBattle(serverLevel, beaconPos, corePos);
            if (success) {
                player.displayClientMessage(Component.translatable("sporesrp.finalbattle.success"), true);
            } else {
                player.displayClientMessage(Component.translatable("sporesrp.finalbattle.already_active"), true);
            }
        }
    }
}
