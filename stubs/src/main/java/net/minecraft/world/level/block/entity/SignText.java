// Stand-in for Minecraft: SignText, the four lines of one sign side (immutable).
package net.minecraft.world.level.block.entity;

import net.minecraft.network.chat.Component;

public class SignText {
    /**
     * Only messages, without Minecraft's filtered lines, color or glow.
     */
    private final Component[] messages;

    public SignText() { this(new Component[] {Component.m_237119_(), Component.m_237119_(), Component.m_237119_(), Component.m_237119_()}); }
    private SignText(Component[] messages) { this.messages = messages; }

    public Component getMessage(int line) { return messages[line]; }
    public SignText m_276913_(int line, Component text) {
        Component[] m = messages.clone();
        m[line] = text;
        return new SignText(m);
    }
}
