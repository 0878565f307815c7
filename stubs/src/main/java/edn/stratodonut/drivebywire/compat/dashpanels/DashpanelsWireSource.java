// Stand-in for Drive By Wire's Dash Panels wire source: publishes a panel's input levels by module name.
package edn.stratodonut.drivebywire.compat.dashpanels;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.api.module.io.IInput;
import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class DashpanelsWireSource {
    public static final Map<Level, Map<BlockPos, Map<String, Integer>>> PUBLISHED = new WeakHashMap<>();

    private DashpanelsWireSource() {
    }

    public static void update(Level level, AbstractPanelBlockEntity panel) {
        Map<String, Integer> values = new HashMap<>();
        for (Map.Entry<String, Module> entry : panel.getModules().entrySet())
            if (entry.getValue() instanceof IInput input) values.put(entry.getKey(), input.getAnalog());
        PUBLISHED.computeIfAbsent(level, l -> new HashMap<>()).put(panel.getBlockPos(), values);
    }
}
