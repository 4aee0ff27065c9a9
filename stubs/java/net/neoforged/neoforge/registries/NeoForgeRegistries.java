// Stand-in for NeoForge 21.1 (NeoForgeRegistries): only the members the mod calls, plain working bodies.
package net.neoforged.neoforge.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.attachment.AttachmentType;

public class NeoForgeRegistries {
    public static final Registry<AttachmentType<?>> ATTACHMENT_TYPES = new MappedRegistry<>(Keys.ATTACHMENT_TYPES);

    static {
        // like NeoForge, its own registries are also listed in the root registry
        @SuppressWarnings("unchecked")
        Registry<Registry<?>> root = (Registry<Registry<?>>) (Registry<?>) BuiltInRegistries.REGISTRY;
        Registry.register(root, Keys.ATTACHMENT_TYPES.location(), ATTACHMENT_TYPES);
    }

    public static final class Keys {
        public static final ResourceKey<Registry<AttachmentType<?>>> ATTACHMENT_TYPES =
                ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("neoforge", "attachment_types"));
    }
}
