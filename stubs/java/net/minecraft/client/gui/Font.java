// Stand-in for Minecraft 1.21.1 (Font): only the members the mod calls, plain working bodies.
package net.minecraft.client.gui;

/** A monospaced stand-in font: every character is 6 pixels wide, lines are 9 high. */
public class Font {
    public int width(String text) {
        return text.codePointCount(0, text.length()) * 6;
    }
}
