/*
 * Event carrying the old and new phase numbers and the server level where the change happened; the
 * constructor posts it to the NeoForge event bus, so creating one fires it.
 */
package com.cydanex.sporesrp.phase;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.common.NeoForge;

public class PhaseChangeEvent extends Event {
    private final int oldPhase;
    private final int newPhase;
    private final ServerLevel level;

    public PhaseChangeEvent(int oldPhase, int newPhase, ServerLevel level) {
        this.oldPhase = oldPhase;
        this.newPhase = newPhase;
        this.level = level;
        NeoForge.EVENT_BUS.post(this);
    }

    public int getOldPhase() { return oldPhase; }
    public int getNewPhase() { return newPhase; }
    public ServerLevel getLevel() { return level; }
}
