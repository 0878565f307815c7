// Stand-in for Dash Panels' ServerSkin: the skins a panel type may be painted with.
package moth.boxxed.panels.api.panel.skin;

import java.util.Collection;

import net.minecraft.resources.ResourceLocation;

public record ServerSkin(Collection<ResourceLocation> skins) {}
