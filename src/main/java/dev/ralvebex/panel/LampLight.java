package dev.ralvebex.panel;

import java.util.Collection;

import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.api.module.ModuleType;
import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * A panel that carries a lit light glows, through a block state property that is
 * updated whenever the panel's lights are re-checked.
 */
public final class LampLight {
    /** Whether the panel block currently glows. */
    public static final BooleanProperty LIT = BooleanProperty.create("ultra_lit");

    private LampLight() {
    }

    /** The panel's light level: 5 when lit, otherwise 0. */
    public static int level(AbstractPanelBlockEntity panel) {
        BlockState state = panel.getBlockState();
        // Blocks without the property always report 0.
        return state.hasProperty(LIT) && state.getValue(LIT) ? 5 : 0;
    }

    /** Whether a module's type id names a light. */
    public static boolean isLight(Module module) {
        ResourceLocation key = ModuleType.getKey(module.type);
        if (key == null)
            return false;
        String id = key.getPath();
        // Plain substring match on the registry path, so any module id containing one of these
        // words counts as a light.
        return id.contains("lamp") || id.contains("bulb") || id.contains("light") || id.contains("indicator");
    }

    /** Re-derive whether 'panel' carries light and change its block to match. */
    public static void refresh(AbstractPanelBlockEntity panel) {
        // Block state is changed only on the server side. A panel with no level has nothing to
        // update.
        if (panel.getLevel() == null || panel.getLevel().isClientSide)
            return;
        int light = 0;
        // Ultra panels supply their own candidates and skip the id filter below. Other panels
        // check every module, filtered by id.
        Collection<Module> candidates = panel instanceof UltraPanelBlockEntity up
                ? up.lightCandidates() : panel.getModules().values();
        for (Module module : candidates) {
            if (!(panel instanceof UltraPanelBlockEntity) && !isLight(module))
                continue;
            CompoundTag tag = new CompoundTag();
            // A module's lit state is read from its saved data.
            module.saveData(tag, panel.getLevel().registryAccess());
            if (tag.getBoolean("lit") || tag.getBoolean("powered") || tag.getBoolean("active")) {
                light = 5;
                // One lit module is enough to light the block, so the scan stops there.
                break;
            }
        }

        BlockState state = panel.getBlockState();
        boolean lit = light > 0;
        // Writes only on a change. Flag 2 sends the new state to clients without updating
        // neighbours.
        if (state.hasProperty(LIT) && state.getValue(LIT) != lit) {
            panel.getLevel().setBlock(panel.getBlockPos(), state.setValue(LIT, lit), 2);
        }
    }
}
