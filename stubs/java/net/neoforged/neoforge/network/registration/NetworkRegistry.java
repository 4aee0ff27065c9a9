// Stand-in for NeoForge 21.1 (NetworkRegistry): only the members the mod calls, plain working bodies.
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import org.jetbrains.annotations.Nullable;

/** Stand-in: the play payloads registered through PayloadRegistrar, by id. */
public class NetworkRegistry {
    private static final Map<ResourceLocation, Registration<?>> PAYLOADS = new ConcurrentHashMap<>();

    /** One registered payload type: its codec, handler and allowed directions. */
    public record Registration<T extends CustomPacketPayload>(
            CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler,
            Set<PacketFlow> flows,
            String version) {
    }

    static <T extends CustomPacketPayload> void register(Registration<T> registration) {
        if (PAYLOADS.putIfAbsent(registration.type().id(), registration) != null) {
            throw new IllegalStateException("Payload " + registration.type().id() + " is already registered");
        }
    }

    @Nullable
    public static Registration<?> getRegistration(ResourceLocation id) {
        return PAYLOADS.get(id);
    }
}
