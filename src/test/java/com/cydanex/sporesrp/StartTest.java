/*
 * Starts a fresh game with the default config and checks that `sporesrp info` reports 0 evolution
 * points, then 500 after `sporesrp addpoints 500`, along with phase 1 of 10 and Simple difficulty.
 */
package com.cydanex.sporesrp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import host.GameHost;
import org.junit.jupiter.api.Test;

class StartTest {

    @Test
    void infoShowsPointsAddedByCommand() throws Exception {
        GameHost host = TestGame.start();
        List<String> before = host.run("sporesrp info");
        assertTrue(before.get(0).contains("Evolution points: 0 "), before.toString());

        List<String> added = host.run("sporesrp addpoints 500");
        assertTrue(added.get(added.size() - 1).contains("500"), added.toString());

        List<String> after = host.run("sporesrp info");
        assertTrue(after.get(0).contains("Evolution points: 500 "), after.toString());
        assertEquals("[chat] Evolution points: 500 | Phase: 1/10 | Difficulty: Simple", after.get(0));
    }
}
