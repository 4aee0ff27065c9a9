// Stand-in for Minecraft 1.21.1 (PacketFlow): only the members the mod calls, plain working bodies.
package net.minecraft.network.protocol;

/** Direction a packet travels: CLIENTBOUND goes server to client, SERVERBOUND client to server. */
public enum PacketFlow {
    SERVERBOUND,
    CLIENTBOUND;

    public boolean isClientbound() {
        return this == CLIENTBOUND;
    }
}
