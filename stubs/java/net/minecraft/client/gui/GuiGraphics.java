// Stand-in for Minecraft 1.21.1 (GuiGraphics): only the members the mod calls, plain working bodies.
package net.minecraft.client.gui;

import java.io.PrintStream;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** Draws by printing one line per draw call ("[gui] ..."), so HUD output can be read as text. */
public class GuiGraphics {
    private final PrintStream out;

    /** Stand-in ctor: where to print and the scaled screen size. */
    public GuiGraphics(PrintStream out, int width, int height) {
        this.out = out;
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        out.printf("[gui] text \"%s\" at %d,%d color #%06X%n", text, x, y, color & 0xFFFFFF);
        return x + font.width(text) + (dropShadow ? 1 : 0);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text.getString(), x, y, color, true);
    }

    /** Draws text centred on x. */
    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text.getString(), x, y, color);
    }

    /** Draws a w×h region of a texture (sized texWidth×texHeight) whose top-left is at u,v. */
    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        // Nothing is drawn and the texture size is ignored; the game divides u,v by it.
        out.printf("[gui] blit %s at %d,%d size %dx%d uv %s,%s%n", texture, x, y, width, height, num(u), num(v));
    }

    private static String num(float f) {
        return f == (int) f ? Integer.toString((int) f) : Float.toString(f);
    }
}
