// Stand-in for Dash Panels' IHoverTooltip: a module that adds lines to its hover tooltip.
package moth.boxxed.panels.api.module.tooltip;

import java.util.List;

import net.minecraft.network.chat.Component;

public interface IHoverTooltip {
    void addLines(TooltipContext context, List<Component> lines);
}
