// Stand-in for NeoForge 21.1 (FML @EventBusSubscriber): only the members the mod calls, plain working bodies.
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import net.neoforged.api.distmarker.Dist;

/** A class whose static @SubscribeEvent methods are registered on the chosen bus at mod load. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventBusSubscriber {
    Dist[] value() default {Dist.CLIENT, Dist.DEDICATED_SERVER};

    String modid() default "";

    Bus bus() default Bus.GAME;

    /**
     * Only GAME here; NeoForge also has MOD.
     */
    enum Bus {
        /** NeoForge.EVENT_BUS */
        GAME
    }
}
