// Stand-in for Dash Panels' PreLoadedModel: a standalone model registered by id early and drawn by modules.
package moth.boxxed.panels.util;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public class PreLoadedModel {
    /** Every model created so far, by id: the ids to load and bake. */
    public static final Map<ResourceLocation, PreLoadedModel> ALL_MODELS = new HashMap<>();

    private BakedModel model;

    public static PreLoadedModel create(ResourceLocation id) {
        return ALL_MODELS.computeIfAbsent(id, key -> new PreLoadedModel());
    }

    /**
     * The baked model, the same instance on every call. No model files are baked here: its only
     * quad (unculled) is a placeholder unit square on its origin plane, so a draw leaves four
     * vertices where the pose puts the model.
     */
    public BakedModel get() {
        if (model == null) {
            int[] data = new int[32];
            float[][] corners = {{0, 0, 0}, {0, 0, 1}, {1, 0, 1}, {1, 0, 0}};
            for (int i = 0; i < 4; i++) {
                for (int k = 0; k < 3; k++) data[i * 8 + k] = Float.floatToRawIntBits(corners[i][k]);
                data[i * 8 + 3] = -1;
                data[i * 8 + 4] = Float.floatToRawIntBits(corners[i][0]);
                data[i * 8 + 5] = Float.floatToRawIntBits(corners[i][2]);
            }
            List<BakedQuad> quads = List.of(new BakedQuad(data, -1, Direction.UP, null));
            model = new BakedModel() {
                @Override public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) { return side == null ? quads : List.of(); }
                @Override public TextureAtlasSprite getParticleIcon() { return null; }
            };
        }
        return model;
    }

    public void render(PoseStack pose, RenderType type, int light) { render(pose, type, light, 0xFFFFFFFF); }

    /** Puts the model's quads into the game's buffer for the type, tinted by the ARGB color. */
    public void render(PoseStack pose, RenderType type, int light, int color) {
        VertexConsumer buffer = Minecraft.getInstance().renderBuffers().bufferSource().getBuffer(type);
        for (BakedQuad quad : get().getQuads(null, null, RandomSource.create()))
            buffer.putBulkData(pose.last(), quad, (color >> 16 & 255) / 255f, (color >> 8 & 255) / 255f, (color & 255) / 255f,
                    (color >>> 24) / 255f, light, OverlayTexture.NO_OVERLAY);
    }
}
