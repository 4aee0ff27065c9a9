/*
 * Draws the evolution HUD on the client: a phase-specific bar texture, a fill sized by progress
 * between two thresholds, a compact points label and a line with cooldown and difficulty. Every
 * value is read from the client-side data holder filled by the sync packet, and position comes
 * from the common config, so render keeps no state of its own. progressWidth and formatPoints are
 * pure helpers that turn those numbers into a pixel width and a short string.
 */
package com.cydanex.sporesrp.client;

import com.cydanex.sporesrp.Config;
import com.cydanex.sporesrp.network.SyncEvolutionDataPacket;

import java.text.DecimalFormat;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class HUDOverlay implements LayeredDraw.Layer {
    private static final int FULL_WIDTH = 113;
    private static final int FULL_HEIGHT = 29;
    private static final int BAR_TEXTURE_X = 23;
    private static final int BAR_TEXTURE_Y = 32;
    private static final int TEXTURE_SIZE = 256;
    private static final DecimalFormat DF = new DecimalFormat("#.##");
    /**
     * One texture per phase from 0 to 10, evolutionbar0.png to evolutionbar10.png. render clamps
     * phases above 10 to the last one.
     */
    private static final ResourceLocation[] TEXTURES = new ResourceLocation[11];

    static {
        for (int i = 0; i < TEXTURES.length; i++) {
            TEXTURES[i] = ResourceLocation.parse("sporesrp:textures/gui/overlast/evolutionbar" + i + ".png");
        }
    }

    @Override
    public void render(GuiGraphics guiGraphics, DeltaTracker deltaTracker) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.options.hideGui) return;
        if (!SyncEvolutionDataPacket.ClientDataHolder.isHudEnabled()) return;

        int phase = SyncEvolutionDataPacket.ClientDataHolder.getPhase();
        int points = SyncEvolutionDataPacket.ClientDataHolder.getPoints();
        int currentThreshold = SyncEvolutionDataPacket.ClientDataHolder.getCurrentThreshold();
        int nextThreshold = SyncEvolutionDataPacket.ClientDataHolder.getNextThreshold();
        int cooldown = SyncEvolutionDataPacket.ClientDataHolder.getCooldownSeconds();
        String difficulty = SyncEvolutionDataPacket.ClientDataHolder.getDifficulty();
        int progress = progressWidth(phase, points, currentThreshold, nextThreshold);

        ResourceLocation texture = TEXTURES[Math.min(phase, 10)];

        // The configured point is the bar's right edge, since the frame starts FULL_WIDTH pixels
        // to its left.
        int x = Config.COMMON.hudX.get();
        int y = Config.COMMON.hudY.get();

        // The fill is drawn before the frame so the frame covers its edges. It copies a slice of
        // the texture that is progress pixels wide, starting at (23, 32), and places it 90 pixels
        // left of x and 3 below y.
        if (progress > 0) {
            guiGraphics.blit(texture, x - FULL_WIDTH + 33 - 10, y + 3,
                    BAR_TEXTURE_X, BAR_TEXTURE_Y, progress, FULL_HEIGHT,
                    TEXTURE_SIZE, TEXTURE_SIZE);
        }

        guiGraphics.blit(texture, x - FULL_WIDTH, y,
                0, 0, FULL_WIDTH, FULL_HEIGHT,
                TEXTURE_SIZE, TEXTURE_SIZE);

        String pointsText = formatPoints(points);
        // The points label is centered 15 pixels left of the frame's left edge, beside the bar.
        int centerX = x - FULL_WIDTH - 15;
        int pointsY = y + 10 + 3;
        guiGraphics.drawCenteredString(mc.font, Component.literal(pointsText), centerX, pointsY, 0xFFFFFF);

        int infoY = y + FULL_HEIGHT - 2;
        String cooldownText;
        // A negative cooldown leaves out the cooldown part, zero shows the ready text and a
        // positive value shows the seconds, joined to the difficulty by a separator.
        if (cooldown < 0) {
            cooldownText = "";
        } else if (cooldown == 0) {
            cooldownText = Component.translatable("sporesrp.hud.cooldown.ready").getString();
        } else {
            cooldownText = Component.translatable("sporesrp.hud.cooldown", cooldown).getString();
        }
        String difficultyText = Component.translatable("sporesrp.hud.difficulty", difficulty).getString();
        String infoText;
        if (cooldownText.isEmpty()) {
            infoText = difficultyText;
        } else {
            infoText = cooldownText + "  |  " + difficultyText;
        }
        guiGraphics.drawString(mc.font, Component.literal(infoText), x - FULL_WIDTH, infoY, 0xAAAAAA);
    }

    /**
     * Maps points between currentThreshold and nextThreshold onto 0 to 80 pixels, and phase 10 or
     * above is full. Example: thresholds 100 and 300 with 200 points give (100 * 80) / 200 = 40.
     * The long product avoids int overflow, a non-positive span returns 0 instead of dividing by
     * zero, and clamping keeps out-of-range points within the bar.
     */
    private static int progressWidth(int phase, int points, int currentThreshold, int nextThreshold) {
        if (phase >= 10) return 80;
        int span = nextThreshold - currentThreshold;
        if (span <= 0) return 0;
        long progress = (long) (points - currentThreshold) * 80 / span;
        return (int) Math.max(0, Math.min(80, progress));
    }

    /**
     * Divides by the largest unit that fits and prints at most two decimals, with trailing zeros
     * dropped and the default locale's separator. Examples: 1500 gives 1.5kP, 25000 gives 2.5wP,
     * 999 gives 999P, and negative input shows 0P.
     */
    private static String formatPoints(int points) {
        if (points < 0) return "0P";
        double value;
        String unit;
        if (points >= 1_000_000_000_000L) {
            value = points / 1_000_000_000_000.0;
            unit = "tP";
        } else if (points >= 1_000_000_000) {
            value = points / 1_000_000_000.0;
            unit = "bP";
        } else if (points >= 1_000_000) {
            value = points / 1_000_000.0;
            unit = "MP";
        } else if (points >= 10_000) {
            value = points / 10_000.0;
            unit = "wP";
        } else if (points >= 1_000) {
            value = points / 1_000.0;
            unit = "kP";
        } else {
            value = points;
            unit = "P";
        }
        return DF.format(value) + unit;
    }
}
