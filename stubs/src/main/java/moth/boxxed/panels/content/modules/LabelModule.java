// Stand-in for Dash Panels' LabelModule: a flat label without signals.
package moth.boxxed.panels.content.modules;

import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.index.PanelModules;
import moth.boxxed.panels.util.PolyVoxel;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.VoxelShape;

public class LabelModule extends Module {
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 8, 1, 2);

    public LabelModule(int x, int y) { super(PanelModules.LABEL.get(), x, y); }

    @Override public PolyVoxel getShape() { return new PolyVoxel(0, 0, 8, 2); }
    @Override public VoxelShape getVoxelShape() { return SHAPE; }
}
