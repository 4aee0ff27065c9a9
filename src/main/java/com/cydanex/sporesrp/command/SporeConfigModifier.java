/*
 * Rewrites selected Mound settings in config/spore-startup.toml once per installation, using a
 * marker file to record that the rewrite succeeded. The early entry point polls for the file to
 * appear, pauses briefly, then hands off to the rewriting method, which can also be called on its
 * own. Rewriting reads every line, replaces each line that mentions a known key with fixed
 * key-value text, copies the old file to a .bak backup, writes the new lines and creates the
 * marker. If no key line is found, nothing is written and no marker is made, so the next call
 * tries again.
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

public class SporeConfigModifier {

    private static final Logger LOGGER = LogManager.getLogger("SporeConfigModifier");
    /**
     * Both paths are relative to the process working directory.
     */
    private static final String CONFIG_FILE = "config/spore-startup.toml";
    private static final String MARKER_FILE = "config/sporesrp_mound_modified.marker";

    /**
     * Waits for the config file to appear, then modifies it,
     * only if the marker file does not exist.
     */
    public static void applyMoundConfigChangesEarly() {
        // Check if config already modified (marker exists)
        Path marker = Paths.get(MARKER_FILE);
        if (Files.exists(marker)) {
            LOGGER.info("Mound config already modified (marker exists). Skipping.");
            return;
        }

        Path configPath = Paths.get(CONFIG_FILE);
        int maxWaitMs = 8000; // max 8 seconds
        int waited = 0;
        // Polls every 100 ms, at most 80 times, so the calling thread can be blocked for up to 8.5
        // seconds including the later pause. An interrupt restores the thread's interrupt flag and
        // stops the wait early, and the existence check below then decides whether to go on.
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
            LOGGER.warn("spore-startup.toml not found after {} ms, skipping modification.", maxWaitMs);
            return;
        }
        // Short extra delay before reading the file
        try {
            // If interrupted here, the flag is restored but the rewrite still goes ahead.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        applyMoundConfigChanges();
    }

    /**
     * Modifies the spore-startup.toml file to change Mound parameters.
     * It replaces specific lines containing the default range and age-based values.
     * Does nothing if the marker file exists.
     */
    public static void applyMoundConfigChanges() {
        // Skip if already modified
        Path marker = Paths.get(MARKER_FILE);
        // Checked again because this public method can be called directly, not only through the
        // early entry point.
        if (Files.exists(marker)) {
            LOGGER.info("Mound config already modified (marker exists). Skipping.");
            return;
        }

        Path configPath = Paths.get(CONFIG_FILE);
        if (!Files.exists(configPath)) {
            LOGGER.warn("spore-startup.toml not found at {}, cannot modify mound settings.", configPath.toAbsolutePath());
            return;
        }

        try {
            // readAllLines decodes UTF-8 and throws on malformed bytes, which lands in the catch
            // below and leaves the file untouched.
            List<String> lines = Files.readAllLines(configPath);
            List<String> newLines = new ArrayList<>();
            boolean modified = false;

            for (String line : lines) {
                String newLine = line;
                // Matching is by substring and the first matching branch wins. A line that
                // contains the phrase anywhere is replaced whole, together with its indentation
                // and any other text on it.
                if (line.contains("Sets Mound default range")) {
                    LOGGER.info("Found line: {}", line);
                    newLine = "\"Sets Mound default range\" = 15.0";
                    LOGGER.info("Replaced with: {}", newLine);
                    modified = true;
                } else if (line.contains("Sets Mound range at the age of 2")) {
                    LOGGER.info("Found line: {}", line);
                    newLine = "\"Sets Mound range at the age of 2\" = 20.0";
                    LOGGER.info("Replaced with: {}", newLine);
                    modified = true;
                } else if (line.contains("Sets Mound range at the age of 3")) {
                    LOGGER.info("Found line: {}", line);
                    newLine = "\"Sets Mound range at the age of 3\" = 30.0";
                    LOGGER.info("Replaced with: {}", newLine);
                    modified = true;
                } else if (line.contains("Sets Mound range at the age of 4")) {
                    LOGGER.info("Found line: {}", line);
                    newLine = "\"Sets Mound range at the age of 4\" = 40.0";
                    LOGGER.info("Replaced with: {}", newLine);
                    modified = true;
                } else if (line.contains("Sets Mound Ageing Cooldown")) {
                    LOGGER.info("Found line: {}", line);
                    newLine = "\"Sets Mound Ageing Cooldown\" = 300";
                    LOGGER.info("Replaced with: {}", newLine);
                    modified = true;
                } else if (line.contains("Sets Mound Infection Cooldown")) {
                    LOGGER.info("Found line: {}", line);
                    newLine = "\"Sets Mound Infection Cooldown\" = 20";
                    LOGGER.info("Replaced with: {}", newLine);
                    modified = true;
                } else if (line.contains("Verwahrung summons")) {
                    LOGGER.info("Found line: {}", line);
                    newLine = "\"Verwahrung summons\" = [\"spore:wendigo\", \"spore:inquisitor\", \"spore:brot\", \"spore:ogre\", \"spore:hevoker\", \"spore:hvindicator\", \"spore:hevoker\"]";
                    LOGGER.info("Replaced with: {}", newLine);
                    modified = true;
                }
                newLines.add(newLine);
            }

            // The order matters. The backup is copied before the write so the .bak holds the text
            // from before the change, and the marker comes last so a failed write leaves no marker
            // and the next run retries. REPLACE_EXISTING lets a later run overwrite an older
            // backup.
            if (modified) {
                Path backup = Paths.get(CONFIG_FILE + ".bak");
                Files.copy(configPath, backup, StandardCopyOption.REPLACE_EXISTING);
                LOGGER.info("Backed up original config to {}", backup.toAbsolutePath());

                Files.write(configPath, newLines);
                LOGGER.info("Successfully modified spore-startup.toml: increased mound range, reduced cooldowns.");

                // Create marker file so we don't modify again
                Files.createFile(marker);
                LOGGER.info("Marker file created at {}", marker.toAbsolutePath());
            } else {
                LOGGER.warn("No lines containing mound keys found in spore-startup.toml.");
            }

        } catch (IOException e) {
            LOGGER.error("Failed to modify spore-startup.toml", e);
        }
    }
}
