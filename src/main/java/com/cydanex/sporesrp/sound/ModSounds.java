/*
 * Registers one sound event, proto_resurrection, in a deferred register under the sporesrp
 * namespace; register must receive the mod event bus for the entry to be created.
 */
package com.cydanex.sporesrp.sound;

import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModSounds {
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS = 
        DeferredRegister.create(BuiltInRegistries.SOUND_EVENT, "sporesrp");

    public static final Supplier<SoundEvent> PROTO_RESURRECTION = SOUND_EVENTS.register(
        "proto_resurrection",
        () -> SoundEvent.createVariableRangeEvent(ResourceLocation.parse("sporesrp:proto_resurrection"))
    );

    public static void register(IEventBus modEventBus) {
        SOUND_EVENTS.register(modEventBus);
    }
}
