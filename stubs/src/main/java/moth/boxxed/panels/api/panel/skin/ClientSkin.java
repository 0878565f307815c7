// Stand-in for Dash Panels' ClientSkin: a panel skin's block models (one per surface shape) and whether it takes a tint.
package moth.boxxed.panels.api.panel.skin;

import java.util.Map;
import java.util.Optional;

import moth.boxxed.panels.api.panel.AbstractPanelBlock;

import net.minecraft.client.resources.model.BakedModel;

public record ClientSkin(Optional<Boolean> tintable, Map<AbstractPanelBlock.Shape, BakedModel> models) {
    public BakedModel getBlockModel(AbstractPanelBlock.Shape shape) { return models.get(shape); }
}
