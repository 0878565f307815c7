// Stand-in for Dash Panels' TooltipContext: what a hovered module tooltip is shown for.
package moth.boxxed.panels.api.module.tooltip;

import net.minecraft.world.entity.player.Player;

public record TooltipContext(Player player) {}
