// Stand-in for Minecraft: SignBlockEntity, front and back text and the waxed flag.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;

public class SignBlockEntity extends BlockEntity {
    private SignText front = new SignText(), back = new SignText();
    private boolean waxed;

    public SignBlockEntity(BlockPos pos, BlockState state) { super(pos, state); }

    public boolean m_276956_(SignText text, boolean isFront) {
        // Always reports a change; Minecraft returns false when the same SignText is set again.
        if (isFront) front = text; else back = text;
        m_6596_();
        return true;
    }
    public boolean m_277031_(boolean w) { if (waxed == w) return false; waxed = w; m_6596_(); return true; }

    @Override protected void saveAdditional(CompoundTag tag) {
        tag.m_128365_("front_text", side(front));
        tag.m_128365_("back_text", side(back));
        tag.m_128379_("is_waxed", waxed);
    }

    private static CompoundTag side(SignText t) {
        ListTag lines = new ListTag();
        // Saves plain strings, read back as literal text, without Minecraft's JSON components,
        // color or glow.
        for (int i = 0; i < 4; i++) lines.add(StringTag.m_129297_(t.getMessage(i).getString()));
        CompoundTag c = new CompoundTag();
        c.m_128365_("messages", lines);
        return c;
    }

    @Override public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        own("front_text"); own("back_text"); own("is_waxed");
        front = read(tag.m_128469_("front_text"));
        back = read(tag.m_128469_("back_text"));
        waxed = tag.m_128471_("is_waxed");
    }

    private static SignText read(CompoundTag c) {
        SignText t = new SignText();
        ListTag lines = c.m_128437_("messages", Tag.TAG_STRING);
        for (int i = 0; i < Math.min(4, lines.size()); i++) t = t.m_276913_(i, Component.m_237113_(lines.get(i).m_7916_()));
        return t;
    }
}
