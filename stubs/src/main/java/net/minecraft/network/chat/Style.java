// Stand-in for Minecraft: Style of a text component (colour, bold, italic).
package net.minecraft.network.chat;

public record Style(Integer color, Boolean bold, Boolean italic) {
    public static final Style EMPTY = new Style(null, null, null);

    public Style m_178520_(int rgb) { return new Style(rgb, bold, italic); }
    public Style m_131136_(Boolean b) { return new Style(color, b, italic); }
    public Style m_131155_(Boolean i) { return new Style(color, bold, i); }
}
