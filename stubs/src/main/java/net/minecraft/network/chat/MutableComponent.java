// Stand-in for Minecraft: MutableComponent, literal text with a style and appended siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

public class MutableComponent implements Component {
    final String text;
    Style style = Style.EMPTY;
    final List<Component> siblings = new ArrayList<>();

    MutableComponent(String text) { this.text = text; }

    public MutableComponent m_130938_(UnaryOperator<Style> op) { style = op.apply(style); return this; }

    public MutableComponent m_7220_(Component sibling) { siblings.add(sibling); return this; }

    @Override public String getString() {
        StringBuilder b = new StringBuilder(text);
        for (Component s : siblings) b.append(s.getString());
        return b.toString();
    }

    /**
     * Gives the plain text here. Minecraft's toString gives literal{...}, plus style and siblings
     * when they are set.
     */
    @Override public String toString() { return getString(); }
}
