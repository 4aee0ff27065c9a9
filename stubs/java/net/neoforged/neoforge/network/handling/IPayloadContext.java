// Stand-in for NeoForge 21.1 (IPayloadContext): only the members the mod calls, plain working bodies.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import net.minecraft.network.protocol.PacketFlow;

/** What a payload handler knows about the delivery. */
public interface IPayloadContext {
    PacketFlow flow();

    /** Runs the work on the game thread; the stand-in is single-threaded, so it runs at once. */
    CompletableFuture<Void> enqueueWork(Runnable task);

    <T> CompletableFuture<T> enqueueWork(Supplier<T> task);
}
