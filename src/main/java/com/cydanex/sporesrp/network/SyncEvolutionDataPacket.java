/*
 * Carries a player's evolution state from the server to the client and keeps it in static
 * client-side fields. The stream codec writes the six fields in order and rebuilds the record, and
 * handleClient moves the values onto the client thread, where ClientDataHolder stores them. The
 * holder stamps the world game time on each accepted cooldown so getCooldownSeconds can count it
 * down locally between packets. It also keeps the HUD visibility flag that another packet sets.
 */
package com.cydanex.sporesrp.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.client.Minecraft;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SyncEvolutionDataPacket(int points, int phase, String difficulty, int cooldownSeconds, 
                                      int currentThreshold, int nextThreshold) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SyncEvolutionDataPacket> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.parse("sporesrp:sync_evolution_data"));

    /**
     * Field order here must match the record constructor's parameter order, since composite passes
     * the decoded values positionally; the difficulty string travels as UTF-8.
     */
    public static final StreamCodec<ByteBuf, SyncEvolutionDataPacket> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.INT, SyncEvolutionDataPacket::points,
        ByteBufCodecs.INT, SyncEvolutionDataPacket::phase,
        ByteBufCodecs.STRING_UTF8, SyncEvolutionDataPacket::difficulty,
        ByteBufCodecs.INT, SyncEvolutionDataPacket::cooldownSeconds,
        ByteBufCodecs.INT, SyncEvolutionDataPacket::currentThreshold,
        ByteBufCodecs.INT, SyncEvolutionDataPacket::nextThreshold,
        SyncEvolutionDataPacket::new
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handleClient(final SyncEvolutionDataPacket packet, final IPayloadContext ctx) {
        // enqueueWork defers the update to the main client thread, so the static fields are not
        // written from the network thread.
        ctx.enqueueWork(() -> {
            ClientDataHolder.setEvolutionData(packet.points, packet.phase, packet.difficulty, 
                                            packet.cooldownSeconds, packet.currentThreshold, packet.nextThreshold);
        });
    }

    public static void handleServer(final SyncEvolutionDataPacket packet, final IPayloadContext ctx) {
        // Not used on server
    }

    // Client-side holder for evolution data
    public static class ClientDataHolder {
        /**
         * Defaults hold until the first packet arrives; a cooldown of -1 means no countdown has
         * been received yet.
         */
        private static int points = 0;
        private static int phase = 0;
        private static String difficulty = "SIMPLE";
        private static int cooldownSeconds = -1;  // 倒计时秒数（服务器计算的准确值）
        private static long receiveWorldTime = 0L; // 接收时的世界时间（游戏刻）
        private static int currentThreshold = 0;
        private static int nextThreshold = 800;
        private static boolean hudEnabled = true;  // HUD显示开关
        
        public static void setEvolutionData(int pts, int ph, String diff, int cdSec, int currentThr, int nextThr) {
            int oldPhase = phase;
            
            // 更新分数和难度等级（总是更新）
            points = pts;
            difficulty = diff;
            currentThreshold = currentThr;
            nextThreshold = nextThr;
            
            // 判断是否是阶段变化导致的同步
            if (ph != oldPhase) {
                // 阶段发生变化：强制更新冷却时间（因为重置了）
                phase = ph;
                cooldownSeconds = cdSec;
                // Stamps the receive time so getCooldownSeconds counts down from this moment; with
                // no level loaded the stamp falls back to zero.
                if (net.minecraft.client.Minecraft.getInstance().level != null) {
                    receiveWorldTime = net.minecraft.client.Minecraft.getInstance().level.getGameTime();
                } else {
                    receiveWorldTime = 0L;
                }
            } else {
                // 只是进化点数变化：只有服务器计算的冷却时间更准确时才更新
                phase = ph;
                // Reads the locally counted-down value before overwriting it, so the comparison
                // uses the old stamp. Example: local remaining is 30 and the server sends 28, so
                // 28 is taken and restamped; a server value of 35 is ignored and the countdown
                // keeps running from 30.
                int currentRemaining = getCooldownSeconds();
                // 如果当前值是负数（初始化），或者服务器值更小（更准确），则更新
                if (currentRemaining < 0 || cdSec <= currentRemaining) {
                    cooldownSeconds = cdSec;
                    if (net.minecraft.client.Minecraft.getInstance().level != null) {
                        receiveWorldTime = net.minecraft.client.Minecraft.getInstance().level.getGameTime();
                    } else {
                        receiveWorldTime = 0L;
                    }
                }
            }
        }
        
        public static int getPoints() { return points; }
        public static int getPhase() { return phase; }
        public static String getDifficulty() { return difficulty; }
        
        // 计算当前实际的剩余冷却时间
        // 接收时的服务器倒计时值 - 从接收到现在经过的秒数
        public static int getCooldownSeconds() {
            if (cooldownSeconds < 0) {
                return -1; // 未初始化
            }
            
            if (net.minecraft.client.Minecraft.getInstance().level == null) {
                return cooldownSeconds; // 返回接收的值
            }
            
            // 计算从接收到现在经过的秒数
            long now = net.minecraft.client.Minecraft.getInstance().level.getGameTime();
            // Example: 60 seconds received at game time 1000 and read at 1410 gives 410 ticks,
            // which integer division turns into 20 seconds, so 40 is returned; partial seconds are
            // dropped.
            long elapsedTicks = now - receiveWorldTime;
            long elapsedSeconds = elapsedTicks / 20L;  // 转换为秒
            
            // 剩余冷却时间 = 接收到的值 - 经过的秒数
            int remaining = cooldownSeconds - (int)elapsedSeconds;
            
            // 至少为0，不会显示负数
            return Math.max(0, remaining);
        }
        
        public static int getCurrentThreshold() { return currentThreshold; }
        public static int getNextThreshold() { return nextThreshold; }
        
        public static boolean isHudEnabled() { return hudEnabled; }
        /**
         * Set by ToggleHUDPacket's client handler; setEvolutionData leaves it untouched.
         */
        public static void setHudEnabled(boolean enabled) { hudEnabled = enabled; }
    }
}
