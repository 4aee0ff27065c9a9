// Stand-in for NeoForge 21.1 (FMLEnvironment): only the members the mod calls, plain working bodies.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    /** The physical side; the stand-in host is a single-player client. Not final so a host may pick the side. */
    public static Dist dist = Dist.CLIENT;
}
