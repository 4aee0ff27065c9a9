// Stand-in for NeoForge 21.1 (ModContainer): only the members the mod calls, plain working bodies.
package net.neoforged.fml;

import java.util.Locale;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;

/** One loaded mod: its id, its own event bus and its configs. */
public class ModContainer {
    private final String modId;

    /** Stand-in ctor: the host builds the mod bus and passes it here. */
    public ModContainer(String modId, IEventBus modBus) {
        // modBus is ignored; NeoForge keeps it as this mod's bus.
        this.modId = modId;
    }

    public String getModId() {
        return modId;
    }

    /** Registers a config with the default file name {@code <modid>-<type>.toml}. */
    public void registerConfig(ModConfig.Type type, IConfigSpec spec) {
        registerConfig(type, spec, String.format(Locale.ROOT, "%s-%s.toml", modId, type.extension()));
    }

    public void registerConfig(ModConfig.Type type, IConfigSpec spec, String fileName) {
        ConfigTracker.INSTANCE.trackConfig(new ModConfig(type, spec, this, fileName));
    }
}
