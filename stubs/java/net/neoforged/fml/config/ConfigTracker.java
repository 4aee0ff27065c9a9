// Stand-in for NeoForge 21.1 (ConfigTracker): only the members the mod calls, plain working bodies.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Keeps every registered ModConfig and loads them from TOML files through night-config. */
public class ConfigTracker {
    public static final ConfigTracker INSTANCE = new ConfigTracker();
    private static final Logger LOGGER = LogManager.getLogger();

    private final Map<ModConfig.Type, Set<ModConfig>> configSets = new EnumMap<>(ModConfig.Type.class);

    private ConfigTracker() {
        for (ModConfig.Type type : ModConfig.Type.values()) {
            configSets.put(type, Collections.synchronizedSet(new LinkedHashSet<>()));
        }
    }

    public void trackConfig(ModConfig config) {
        configSets.get(config.getType()).add(config);
    }

    /**
     * Opens {@code <configDir>/<fileName>} for every config of this type (created when absent), writes
     * missing entries with their defaults and comments, resets invalid ones, saves, then hands the values to the spec.
     */
    public void loadConfigs(ModConfig.Type type, Path configDir) {
        List<ModConfig> configs;
        synchronized (configSets.get(type)) {
            configs = new ArrayList<>(configSets.get(type));
        }
        for (ModConfig config : configs) {
            openConfig(config, configDir);
        }
    }

    private void openConfig(ModConfig config, Path configDir) {
        Path file = configDir.resolve(config.getFileName());
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to create config directory for " + file, e);
        }
        try (CommentedFileConfig fileConfig = CommentedFileConfig.builder(file, TomlFormat.instance())
                .sync()
                .preserveInsertionOrder()
                .writingMode(WritingMode.REPLACE)
                .build()) {
            fileConfig.load();
            IConfigSpec spec = config.getSpec();
            if (!spec.isCorrect(fileConfig)) {
                LOGGER.warn("Configuration file {} is not correct. Correcting", file);
                spec.correct(fileConfig);
                fileConfig.save();
            }
            LOGGER.debug("Loaded {} config file {}", config.getModId(), file);
            // No ModConfigEvent.Loading is posted and the file is not watched, unlike NeoForge.
            spec.acceptConfig(CommentedConfig.copy(fileConfig));
        }
    }
}
