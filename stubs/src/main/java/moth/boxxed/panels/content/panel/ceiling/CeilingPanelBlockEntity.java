// Stand-in for Dash Panels' CeilingPanelBlockEntity: a ceiling panel whose surface faces down.
package moth.boxxed.panels.content.panel.ceiling;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.function.BiConsumer;

import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;
import moth.boxxed.panels.api.panel.PanelType;
import moth.boxxed.panels.index.PanelBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Quaternionf;
import org.joml.Vector2i;

public class CeilingPanelBlockEntity extends AbstractPanelBlockEntity {
    public CeilingPanelBlockEntity(BlockPos pos, BlockState state) {
        super(PanelType.DEFAULT, PanelBlocks.CEILING_PANEL_ENTITY.get(), pos, state);
    }

    @Override
    public void transformPanelClipping(PoseStack pose) {
        pose.translate(0f, 14 / 16f, 1f);
        pose.mulPose(new Quaternionf().rotationX((float) Math.PI));
    }

    @Override public Vector2i getContentArea() { return new Vector2i(16, 16); }

    @Override
    public BiConsumer<Module, PoseStack> getIndividualModuleTransform() {
        return (module, pose) -> pose.translate(module.getPos().x / 16f, 0f, module.getPos().y / 16f);
    }
}
