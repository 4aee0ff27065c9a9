/*
 * Tells the client whether to show the evolution HUD. It carries one boolean, which the client
 * handler writes into SyncEvolutionDataPacket's ClientDataHolder on the client thread; the server
 * handler does nothing.
 */
package com.cydanex.sporesrp.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ToggleHUDPacket(boolean enabled) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<ToggleHUDPacket> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.parse("sporesrp:toggle_hud"));
    
    /**
     * One-field codec: the flag is written as a single boolean and passed to the record
     * constructor on decode.
     */
    public static final StreamCodec<ByteBuf, ToggleHUDPacket> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.BOOL, ToggleHUDPacket::enabled,
        ToggleHUDPacket::new
    );
    
    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
    
    public static void handleClient(final ToggleHUDPacket packet, final IPayloadContext ctx) {
        // Deferred to the main client thread, matching how the evolution data is stored.
        ctx.enqueueWork(() -> {
            // 更新客户端的HUD显示状态
            SyncEvolutionDataPacket.ClientDataHolder.setHudEnabled(packet.enabled);
        });
    }
    
    public static void handleServer(final ToggleHUDPacket packet, final IPayloadContext ctx) {
        // 服务器端发送包时不需要处理
    }
}
