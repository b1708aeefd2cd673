// Stand-in for Minecraft: StructurePlaceSettings (rotation; ignoring entities is accepted, the stand-in template holds none).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.world.level.block.Rotation;

public class StructurePlaceSettings {
    Rotation rotation = Rotation.NONE;

    public StructurePlaceSettings m_74379_(Rotation r) { rotation = r; return this; }
    public StructurePlaceSettings m_74392_(boolean ignore) { return this; }
}
