// Stand-in for Minecraft 1.21.1 (StructureTemplateManager): only the members the mod calls, plain working bodies.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;

/** Loads templates from the classpath: data/<ns>/structure/<path>.nbt (gzip NBT), cached by id. */
public class StructureTemplateManager {
    private final Map<ResourceLocation, Optional<StructureTemplate>> structureRepository = new ConcurrentHashMap<>();

    /** Stand-in ctor (vanilla takes the resource manager, level storage, data fixer and block lookup). */
    public StructureTemplateManager() {
    }

    public Optional<StructureTemplate> get(ResourceLocation id) {
        return structureRepository.computeIfAbsent(id, this::tryLoad);
    }

    private Optional<StructureTemplate> tryLoad(ResourceLocation id) {
        String path = "data/" + id.getNamespace() + "/structure/" + id.getPath() + ".nbt";
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = StructureTemplateManager.class.getClassLoader();
        }
        try (InputStream in = loader.getResourceAsStream(path)) {
            if (in == null) {
                return Optional.empty();
            }
            StructureTemplate template = new StructureTemplate();
            // The tag is loaded as read, with no data fixing, unlike vanilla, which upgrades older
            // structure files first.
            template.load(NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap()));
            return Optional.of(template);
        } catch (IOException | RuntimeException e) {
            System.err.println("Couldn't load structure " + id + ": " + e);
            return Optional.empty();
        }
    }
}
