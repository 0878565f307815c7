// Stand-in for Drive By Sable's Dash Panels bridge: each tick a panel publishes its IO channels and input values for cables.
package edn.lakeopossmc.drivebysable.compat.dashpanels;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.api.module.ModuleMap;
import moth.boxxed.panels.api.module.io.IInput;
import moth.boxxed.panels.api.module.io.IMultiInput;
import moth.boxxed.panels.api.module.io.ModuleIOInfo;
import moth.boxxed.panels.api.module.io.ModuleIOType;
import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class DashPanelCableBridge {
    // A panel's channels by module: sources are its inputs, sinks its outputs; values are the last published input levels.
    public record Channels(Map<String, List<String>> sources, Map<String, List<String>> sinks, Map<String, Integer> values) {
    }

    private static final Map<Level, Map<BlockPos, Channels>> PANELS = new WeakHashMap<>();

    private DashPanelCableBridge() {
    }

    public static String channelName(String module, String channel) {
        return channel.isEmpty() ? module : module + ":" + channel;
    }

    private static boolean source(ModuleIOInfo info) {
        return info.type() == ModuleIOType.INPUT || info.type() == ModuleIOType.MULTI_INPUT;
    }

    // Target of SableCableSelectionMixin (redirects filterIOModules).
    public static Channels collectChannels(Level level, BlockPos pos, AbstractPanelBlockEntity panel) {
        Channels channels = new Channels(new LinkedHashMap<>(), new LinkedHashMap<>(), new HashMap<>());
        for (ModuleIOInfo info : panel.getModules().filterIOModules()) {
            List<String> names = (source(info) ? channels.sources() : channels.sinks()).computeIfAbsent(info.name(), k -> new ArrayList<>());
            // A single input or output is one channel under the module's name; multi entries name each channel.
            if (info.type() == ModuleIOType.INPUT || info.type() == ModuleIOType.OUTPUT) names.add(channelName(info.name(), ""));
            else for (String channel : info.channels()) names.add(channelName(info.name(), channel));
        }
        return channels;
    }

    // Target of SableCableSelectionMixin (redirects filterIOModules): collects the channels and publishes the input values.
    public static void tick(Level level, BlockPos pos, AbstractPanelBlockEntity panel) {
        Channels channels = collectChannels(level, pos, panel);
        ModuleMap modules = panel.getModules();
        for (ModuleIOInfo info : modules.filterIOModules()) {
            Module module = modules.normalGet(info.name());
            if (info.type() == ModuleIOType.INPUT && module instanceof IInput input)
                channels.values().put(channelName(info.name(), ""), input.getAnalog());
            else if (info.type() == ModuleIOType.MULTI_INPUT && module instanceof IMultiInput multi)
                multi.getValues((channel, result) -> channels.values().put(channelName(info.name(), channel), result.getAnalog()));
        }
        PANELS.computeIfAbsent(level, l -> new HashMap<>()).put(pos, channels);
    }

    public static Channels channels(Level level, BlockPos pos) {
        return PANELS.getOrDefault(level, Map.of()).get(pos);
    }

    public static List<String> getSourceChannels(Level level, BlockPos pos, String module) {
        Channels channels = channels(level, pos);
        return channels == null ? List.of() : channels.sources().getOrDefault(module, List.of());
    }

    public static List<String> getSinkChannels(Level level, BlockPos pos, String module) {
        Channels channels = channels(level, pos);
        return channels == null ? List.of() : channels.sinks().getOrDefault(module, List.of());
    }

    // Target of SableCableSelectionMixin (HEAD): the module the player has selected on the panel.
    public static String pickModule(Level level, BlockPos pos, Player player) {
        return level.getBlockEntity(pos) instanceof AbstractPanelBlockEntity panel ? panel.getSelectedModule(player) : null;
    }
}
