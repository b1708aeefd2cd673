// Stand-in for Minecraft: Component (chat text); getString() is its plain text, which the console prints.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public interface Component {
    String getString();

    static MutableComponent m_237113_(String text) { return new MutableComponent(text); }

    static MutableComponent m_237119_() { return new MutableComponent(""); }

    final class Serializer {
        private Serializer() {}

        public static String m_130703_(Component c) { return json(c).toString(); }

        private static JsonObject json(Component c) {
            JsonObject o = new JsonObject();
            if (!(c instanceof MutableComponent m)) { o.addProperty("text", c.getString()); return o; }
            o.addProperty("text", m.text);
            Style s = m.style;
            if (s.bold() != null) o.addProperty("bold", s.bold());
            if (s.italic() != null) o.addProperty("italic", s.italic());
            // This always writes a #RRGGBB hex string; Minecraft's serializer writes a colour that
            // matches a named chat colour by name, such as red.
            if (s.color() != null) o.addProperty("color", String.format("#%06X", s.color()));
            if (!m.siblings.isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component sib : m.siblings) extra.add(json(sib));
                o.add("extra", extra);
            }
            return o;
        }
    }
}
