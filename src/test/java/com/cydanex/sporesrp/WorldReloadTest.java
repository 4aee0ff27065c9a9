package com.cydanex.sporesrp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import host.GameHost;
import org.junit.jupiter.api.Test;

/** E13 mound levels and E14 marked mounds, read back from the saved world when it is started again. */
class WorldReloadTest {

    @Test
    void moundLevelIsReadBackAndMarkedMoundsOfADeadProtoAreDiscarded() throws Exception {
        GameHost host = TestGame.start("[mound]\nenableMoundSystem = false\n[support]\nenableSupportSystem = false\n");
        // The world is saved and released so the child process can open the same folder; it
        // inherits this working directory.
        host.stop();
        // The world is played in a game of its own, so this one knows it only from what was saved.
        Process game = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "host.GameHost").redirectErrorStream(true).start();
        // The commands are read from standard input, and closing it below ends that input. The
        // proto is 300 blocks away, and 120 ticks give it time to mark the mound.
        game.getOutputStream().write(("summon spore:mound 3 64 0\nsporesrp mound setlevel 3\nsummon spore:proto 0 64 300\n"
                + "tick step 120\ndata get entity @e[type=spore:mound,sort=furthest,limit=1]\nkill @e[type=spore:proto]\nstop\n")
                .getBytes(StandardCharsets.UTF_8));
        game.getOutputStream().close();
        // Reading all output before waiting keeps the child from stalling on a full pipe.
        String output = new String(game.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // This fails if the child has not stopped within 60 seconds.
        assertTrue(game.waitFor(60, TimeUnit.SECONDS));
        assertTrue(output.contains("IsMarkedMound:1b"), output);

        // The restarted server knows the marks and the level only from what the child saved.
        host = host.restartServer();
        assertEquals(List.of("[chat] Mound level: 3"), host.run("sporesrp mound info"));
        // The furthest mound is now the one beside the player: the marked ones are gone.
        String furthest = host.run("data get entity @e[type=spore:mound,sort=furthest,limit=1]").get(0);
        assertTrue(furthest.contains("Sporesrp_Mound_Level:3") && !furthest.contains("IsMarkedMound"), furthest);
        // It ages on from the saved level: one more level five minutes on.
        host.tick(6100);
        assertEquals(List.of("[chat] Mound level: 4"), host.run("sporesrp mound info"));
    }
}
