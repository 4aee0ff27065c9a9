/*
 * Reacts to CDU blocks, identified by the registry key spore:cdu, on the server side only.
 * Right-clicking one passes its position to CDUCommandHandler.startPurification, and breaking one
 * passes it to stopPurification; client-side events return early.
 */
package com.cydanex.sporesrp.handler;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * 合流中心（CDU）方块交互：右键启动净化，破坏后停止（交给 CDUCommandHandler）。
 */
public class CDUHandler {
    private static final ResourceLocation CDU_ID = ResourceLocation.parse("spore:cdu");

    private static boolean isCdu(BlockState state) {
        // Compares registry keys, so no block class or instance is referenced and the check works
        // on the key alone.
        return CDU_ID.equals(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
    }

    @SubscribeEvent
    public void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // 只在服务端处理
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (isCdu(level.getBlockState(event.getPos()))) {
            CDUCommandHandler.startPurification(level, event.getPos());
        }
    }

    @SubscribeEvent
    public void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Reads the state carried by the break event rather than querying the level at that
        // position.
        if (isCdu(event.getState())) {
            CDUCommandHandler.stopPurification(level, event.getPos());
        }
    }
}
