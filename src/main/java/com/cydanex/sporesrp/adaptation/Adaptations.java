/*
 * Holds the deferred register for the adaptation attachment type; an entity that has none gets a
 * fresh Adaptation from the builder's factory on first access.
 */
package com.cydanex.sporesrp.adaptation;

public class Adaptations {
    public static final net.neoforged.neoforge.registries.DeferredRegister<net.neoforged.neoforge.attachment.AttachmentType<?>> ATTACHMENT_TYPES = 
        net.neoforged.neoforge.registries.DeferredRegister.create(net.neoforged.neoforge.registries.NeoForgeRegistries.ATTACHMENT_TYPES, com.cydanex.sporesrp.SporeSRP.MOD_ID);

    /**
     * The supplier only resolves after ATTACHMENT_TYPES has been attached to the mod bus during
     * mod construction.
     */
    public static final java.util.function.Supplier<net.neoforged.neoforge.attachment.AttachmentType<IAdaptation>> ADAPTATION = 
        ATTACHMENT_TYPES.register("adaptation", () -> 
            net.neoforged.neoforge.attachment.AttachmentType.<IAdaptation>builder(Adaptation::new).build()
        );
}
