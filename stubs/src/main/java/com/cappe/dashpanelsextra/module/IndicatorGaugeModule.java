// Stand-in for Dash Panels Extra's indicator gauge module: renders a flight sample, cached under a key per panel.
package com.cappe.dashpanelsextra.module;

import com.cappe.dashpanelsextra.compat.SableFlightInstrumentsCompat;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.api.module.ModuleType;
import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;

import moth.boxxed.panels.util.PolyVoxel;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.shapes.VoxelShape;

public class IndicatorGaugeModule extends Module {
    private static final PolyVoxel FOOTPRINT = new PolyVoxel(0, 0, 4, 4);
    private static final VoxelShape BODY = Block.box(0, 0, 0, 4, 1, 4);
    // The last sample drawn, by render key.
    public final Map<String, SableFlightInstrumentsCompat.Sample> shown = new HashMap<>();

    public IndicatorGaugeModule(ModuleType<?> type, int x, int y) {
        super(type, x, y);
    }

    @Override
    public PolyVoxel getShape() {
        return FOOTPRINT;
    }

    @Override
    public VoxelShape getVoxelShape() {
        return BODY;
    }

    // Target of ExtraInstrumentFrameMixin (redirects sample).
    @Override
    public void render(AbstractPanelBlockEntity panel, PoseStack pose, float partialTick, MultiBufferSource buffers, int light, int overlay) {
        // This stub's render draws nothing, unlike the real gauge, which draws its dial: here it
        // only takes a sample and stores it under the panel's key.
        shown.put(key(panel), SableFlightInstrumentsCompat.sample(panel));
    }

    // Target of ExtraInstrumentFrameMixin (RETURN).
    public String key(AbstractPanelBlockEntity panel) {
        return panel.getBlockPos().asLong() + "|" + getName();
    }
}
