package com.cydanex.sporesrp;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import host.GameHost;

/** Starts the mod through the host example in a fresh game folder (the test's working directory). */
final class TestGame {
    private TestGame() {
    }

    static GameHost start() throws Exception {
        return start(null);
    }

    /** As start(), with config/sporesrp-common.toml holding these lines first (the rest get their defaults). */
    static GameHost start(String commonToml) throws Exception {
        // This clears the world and config left by an earlier start in the same working directory.
        // The reverse order deletes files before their folders.
        for (String dir : new String[]{"world", "config"}) {
            Path path = Path.of(dir);
            if (!Files.exists(path)) continue;
            try (Stream<Path> files = Files.walk(path)) {
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        // Null writes no file, so every value keeps its default.
        if (commonToml != null) {
            Files.createDirectories(Path.of("config"));
            // The file is written before the start so the mod reads it on loading.
            Files.writeString(Path.of("config", "sporesrp-common.toml"), commonToml);
        }
        return GameHost.start();
    }

    /** The text of the last line the player received that contains the fragment. */
    static String last(GameHost host, String fragment) {
        for (int i = host.player.receivedMessages.size() - 1; i >= 0; i--) {
            String line = host.player.receivedMessages.get(i);
            if (line.contains(fragment)) return line;
        }
        // Null when no received line contains the fragment.
        return null;
    }
}
