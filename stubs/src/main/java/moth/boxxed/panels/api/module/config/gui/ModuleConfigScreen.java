// Stand-in for Dash Panels' ModuleConfigScreen: the screen that configures one module of a panel.
package moth.boxxed.panels.api.module.config.gui;

import moth.boxxed.panels.api.module.Module;

import net.minecraft.core.BlockPos;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ModuleConfigScreen extends Screen {
    private final Module moduleToConfigure;

    /** The panel position is not kept: the module knows its panel. */
    public ModuleConfigScreen(Module module, BlockPos panelPos) {
        super(Component.literal(module.getName()));
        this.moduleToConfigure = module;
    }
}
