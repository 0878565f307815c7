/*
 * Checks that a stripped cable and a Create panel link can read one position of a panel module by
 * binding to "module / position". The panel gets a control lever named "flap - main", which itself
 * contains a separator, and a gear lever in drive. The cable's emitted signal and the link's entry
 * strengths are then compared against the expected values for each position. Finally the link's
 * compiled module list is checked to expose the gear position by name and to give the control
 * lever sixteen input channels.
 */
package dev.ralvebex.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import dev.ralvebex.DashPanelsUltra;
import dev.ralvebex.Game;
import dev.ralvebex.gear.GearLeverModule;
import dev.ralvebex.gear.GearMode;
import dev.ralvebex.panel.UltraPanelBlockEntity;

import moth.boxxed.panels.api.module.io.ModuleIOType;
import moth.boxxed.panels.compat.create.panel_link.ModuleLinkEntries;
import moth.boxxed.panels.compat.create.panel_link.PanelLinkBlockEntity;
import moth.boxxed.panels.content.cable.stripped.StrippedCableBlockEntity;
import moth.boxxed.panels.content.modules.control_lever.ControlLeverModule;
import moth.boxxed.panels.index.PanelBlocks;
import moth.boxxed.panels.index.PanelModules;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class LeverPositionsTest {
    static final BlockPos P = new BlockPos(0, 64, 0);

    /** Job 30: a stripped cable and a Create panel link bound to "module / position" give that position's signal, split at the later separator. */
    @Test
    void strippedCableAndPanelLinkReadPositions() {
        try (Game game = new Game()) {
            var level = game.level;
            game.place(DashPanelsUltra.PANEL.get(), P);
            game.tick(1);
            var panel = (UltraPanelBlockEntity) level.getBlockEntity(P);
            // The control lever is created at panel offset (0, 0) and added under a name
            // containing " - ", so the position parser has to split only at the later separator.
            var lever = (ControlLeverModule) PanelModules.CONTROL_LEVER.get().create(0, 0);
            panel.addModule("flap - main", lever);
            var gear = new GearLeverModule(8, 8);
            panel.addModule("gear", gear);
            var signal = new CompoundTag();
            signal.putInt("signal", 6);
            // Sets the control lever's signal to 6. It is the reference for the position and
            // analog reads below.
            lever.update(null, signal, level.registryAccess());
            gear.setMode(GearMode.DRIVE);
            BlockPos at = game.place(PanelBlocks.STRIPPED_CABLE.get(), P.relative(Direction.EAST));
            var cable = (StrippedCableBlockEntity) level.getBlockEntity(at);
            // The link block entity is built with the stripped cable's entity type and an air
            // state and placed directly south of the panel, without a real link block.
            var link = new PanelLinkBlockEntity(PanelBlocks.STRIPPED_CABLE_ENTITY.get(), P.relative(Direction.SOUTH), Blocks.AIR.defaultBlockState());
            level.setBlockEntity(link);
            game.tick(1);

            // With the lever at 6, position 6 gives full strength 15, position 9 gives 0, and
            // "analog" passes the raw signal 6 through.
            int[] expected = {15, 0, 6};
            String[] bound = {"flap - main / 6", "flap - main / 9", "flap - main / analog"};
            for (int i = 0; i < bound.length; i++) {
                // Changing boundModule takes effect on the next getSignal call, with no tick in
                // between.
                cable.boundModule = bound[i];
                assertEquals(expected[i], level.getSignal(at, Direction.EAST), bound[i]);
            }
            // The gear lever is in DRIVE, so its "H" entry transmits 15 and "N" transmits 0.
            assertEquals(15, new ModuleLinkEntries.ModuleEntry(link, "gear - H").getTransmittedStrength());
            assertEquals(0, new ModuleLinkEntries.ModuleEntry(link, "gear - N").getTransmittedStrength());

            var modules = link.getOrCreate().getCompiledModules();
            // The compiled map lists the gear position under "gear / H" and maps it to the same
            // module instance.
            assertSame(gear, modules.get("gear / H"));
            var info = modules.filterIOModules().stream().filter(i -> i.name().equals("flap - main")).findFirst().orElseThrow();
            assertEquals(ModuleIOType.MULTI_INPUT, info.type());
            // The control lever shows up as a multi-input with 16 channels, one for each redstone
            // strength.
            assertEquals(16, info.channels().size());
        }
    }
}
