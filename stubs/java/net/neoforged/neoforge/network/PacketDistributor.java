// Stand-in for NeoForge 21.1 (PacketDistributor): only the members the mod calls, plain working bodies.
package net.neoforged.neoforge.network;

import io.netty.buffer.Unpooled;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Sends payloads to players. The stand-in game is single-player with the client in the same process,
 * so "sending" encodes the payload with its registered codec, decodes a fresh copy from the bytes and
 * hands it straight to the registered handler with a CLIENTBOUND context.
 */
public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        deliver(player, payload);
        for (CustomPacketPayload extra : payloads) {
            deliver(player, extra);
        }
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            throw new IllegalStateException("Cannot send payloads to all players: no server is running");
        }
        for (ServerPlayer player : List.copyOf(server.getPlayerList().getPlayers())) {
            sendToPlayer(player, payload, payloads);
        }
    }

    private static void deliver(ServerPlayer player, CustomPacketPayload payload) {
        NetworkRegistry.Registration<?> registration = NetworkRegistry.getRegistration(payload.type().id());
        if (registration == null || !registration.flows().contains(PacketFlow.CLIENTBOUND)) {
            throw new UnsupportedOperationException("Payload " + payload.type().id() + " may not be sent to the client!");
        }
        deliver(registration, player, payload);
    }

    private static <T extends CustomPacketPayload> void deliver(NetworkRegistry.Registration<T> registration, ServerPlayer player, CustomPacketPayload payload) {
        @SuppressWarnings("unchecked")
        T typed = (T) payload;
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), player.level().registryAccess());
        T received;
        try {
            registration.codec().encode(buf, typed);
            received = registration.codec().decode(buf);
            if (buf.isReadable()) {
                throw new IllegalStateException("Payload " + payload.type().id() + " left " + buf.readableBytes() + " bytes unread");
            }
        } finally {
            buf.release();
        }
        registration.handler().handle(received, new Context(player, PacketFlow.CLIENTBOUND));
    }

    /** Delivery context: work runs at once (single-threaded stand-in). */
    private record Context(Player player, PacketFlow flow) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            // The task runs at once on the calling thread, and any exception it throws reaches the
            // caller directly. NeoForge's context instead queues the task for the main thread and
            // returns a future that completes after it has run.
            task.run();
            return CompletableFuture.completedFuture(null);
        }

        @Override
        public <T> CompletableFuture<T> enqueueWork(Supplier<T> task) {
            return CompletableFuture.completedFuture(task.get());
        }
    }
}
