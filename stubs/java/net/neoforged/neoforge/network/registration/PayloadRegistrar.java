// Stand-in for NeoForge 21.1 (PayloadRegistrar): only the members the mod calls, plain working bodies.
package net.neoforged.neoforge.network.registration;

import java.util.EnumSet;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** Records play payload types with their codec, handler and direction(s). */
public class PayloadRegistrar {
    private final String version;

    public PayloadRegistrar(String version) {
        this.version = version;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(
            CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(type, codec, handler, EnumSet.allOf(PacketFlow.class));
    }

    private <T extends CustomPacketPayload> PayloadRegistrar add(
            CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, EnumSet<PacketFlow> flows) {
        // Unlike NeoForge, this stub records no handler thread (NeoForge runs handlers on the main
        // thread by default) and accepts registration at any time.
        NetworkRegistry.register(new NetworkRegistry.Registration<>(type, codec, handler, flows, version));
        return this;
    }
}
