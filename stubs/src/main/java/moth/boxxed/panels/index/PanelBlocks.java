// Stand-in for Dash Panels' block and block entity registrations: the three stock panels and the stripped cable.
package moth.boxxed.panels.index;

import moth.boxxed.panels.Dashpanels;
import moth.boxxed.panels.api.panel.PanelType;
import moth.boxxed.panels.content.cable.stripped.StrippedCableBlock;
import moth.boxxed.panels.content.cable.stripped.StrippedCableBlockEntity;
import moth.boxxed.panels.content.panel.ceiling.CeilingPanelBlockEntity;
import moth.boxxed.panels.content.panel.normal.PanelBlock;
import moth.boxxed.panels.content.panel.normal.PanelBlockEntity;
import moth.boxxed.panels.content.panel.wall.WallPanelBlockEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class PanelBlocks {
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(Dashpanels.MOD_ID);
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, Dashpanels.MOD_ID);

    public static final DeferredBlock<PanelBlock> PANEL = BLOCKS.register("panel", () -> {
        PanelBlock block = new PanelBlock(properties(), PanelBlock.Mount.FLOOR);
        PanelType.DEFAULT.block = block;
        return block;
    });
    public static final DeferredBlock<PanelBlock> WALL_PANEL = BLOCKS.register("wall_panel", () -> new PanelBlock(properties(), PanelBlock.Mount.WALL));
    public static final DeferredBlock<PanelBlock> CEILING_PANEL = BLOCKS.register("ceiling_panel", () -> new PanelBlock(properties(), PanelBlock.Mount.CEILING));

    public static final DeferredBlock<StrippedCableBlock> STRIPPED_CABLE = BLOCKS.register("stripped_cable", () -> new StrippedCableBlock(properties()));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PanelBlockEntity>> PANEL_ENTITY = BLOCK_ENTITIES.register("panel",
            () -> BlockEntityType.Builder.of(PanelBlockEntity::new, PANEL.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<WallPanelBlockEntity>> WALL_PANEL_ENTITY = BLOCK_ENTITIES.register("wall_panel",
            () -> BlockEntityType.Builder.of(WallPanelBlockEntity::new, WALL_PANEL.get()).build(null));
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CeilingPanelBlockEntity>> CEILING_PANEL_ENTITY = BLOCK_ENTITIES.register("ceiling_panel",
            () -> BlockEntityType.Builder.of(CeilingPanelBlockEntity::new, CEILING_PANEL.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<StrippedCableBlockEntity>> STRIPPED_CABLE_ENTITY = BLOCK_ENTITIES.register("stripped_cable",
            () -> BlockEntityType.Builder.of(StrippedCableBlockEntity::new, STRIPPED_CABLE.get()).build(null));

    private PanelBlocks() {}

    private static BlockBehaviour.Properties properties() { return BlockBehaviour.Properties.of().strength(1f).noOcclusion(); }
}
