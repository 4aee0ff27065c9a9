/*
 * Performs the same once-only, marker-guarded line rewrite as SporeConfigModifier, but on
 * config/spore-common.toml and for two kill-count settings. applySporeDataChangesEarly waits up to
 * 8000 ms in 100 ms steps for the file, pauses 500 ms, then calls applySporeDataChanges, which can
 * also be called on its own.
 */
package com.cydanex.sporesrp.command;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SporeDataModifier {

    private static final Logger LOGGER = LogManager.getLogger("SporeDataModifier");
    private static final String CONFIG_FILE = "config/spore-common.toml";
    /**
     * This marker is separate from the Mound one, so each config file is tracked independently.
     */
    private static final String MARKER_FILE = "config/sporesrp_sporedata_modified.marker";

    public static void applySporeDataChangesEarly() {
        Path marker = Paths.get(MARKER_FILE);
        if (Files.exists(marker)) {
            LOGGER.info("spore-common config already modified (marker exists). Skipping.");
            return;
        }
        Path configPath = Paths.get(CONFIG_FILE);
        int maxWaitMs = 8000;
        int waited = 0;
        // An interrupt restores the flag and ends the wait, and the existence check after the loop
        // then decides whether to continue.
        while (!Files.exists(configPath) && waited < maxWaitMs) {
            try {
                Thread.sleep(100);
                waited += 100;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        if (!Files.exists(configPath)) {
            LOGGER.warn("spore-common.toml not found after {} ms, skipping modification.", maxWaitMs);
            return;
        }
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        applySporeDataChanges();
    }

    public static void applySporeDataChanges() {
        Path marker = Paths.get(MARKER_FILE);
        if (Files.exists(marker)) {
            LOGGER.info("Spore data config already modified (marker exists). Skipping.");
            return;
        }
        Path configPath = Paths.get(CONFIG_FILE);
        if (!Files.exists(configPath)) {
            LOGGER.warn("spore-common.toml not found at {}, cannot modify.", configPath.toAbsolutePath());
            return;
        }
        try {
            List<String> lines = Files.readAllLines(configPath);
            List<String> newLines = new ArrayList<>();
            boolean modified = false;
            for (String line : lines) {
                String newLine = line;
                // The keys are matched together with their surrounding double quotes. Only lines
                // containing the quoted key are replaced, each with a fixed value.
                if (line.contains("\"Biomass Lump minimal kills\"")) {
                    LOGGER.info("Found line: {}", line);
                    newLine = "\"Biomass Lump minimal kills\" = 0";
                    LOGGER.info("Replaced with: {}", newLine);
                    modified = true;
                } else if (line.contains("\"Reconstructed Mind Block kills\"")) {
                    LOGGER.info("Found line: {}", line);
                    newLine = "\"Reconstructed Mind Block kills\" = 150";
                    LOGGER.info("Replaced with: {}", newLine);
                    modified = true;
                }
                newLines.add(newLine);
            }
            // When neither key is found, nothing is written and no marker is created, so a later
            // call scans again. Otherwise the original is copied to .bak before the overwrite, and
            // the marker is made last.
            if (modified) {
                Path backup = Paths.get(CONFIG_FILE + ".bak");
                Files.copy(configPath, backup, StandardCopyOption.REPLACE_EXISTING);
                LOGGER.info("Backed up original config to {}", backup.toAbsolutePath());
                Files.write(configPath, newLines);
                LOGGER.info("Successfully modified spore-common.toml: Biomass Lump minimal kills → 0, Reconstructed Mind Block kills → 150");
                // If the marker already exists, createFile throws, and the exception is logged
                // below even though the config was already written.
                Files.createFile(marker);
                LOGGER.info("Marker file created at {}", marker.toAbsolutePath());
            } else {
                LOGGER.warn("No matching config keys found in spore-common.toml.");
            }
        } catch (IOException e) {
            LOGGER.error("Failed to modify spore-common.toml", e);
        }
    }
}
