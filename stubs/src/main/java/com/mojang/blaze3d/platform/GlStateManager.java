// Stand-in for Minecraft's GlStateManager: only the blend factor names; no GL state exists.
package com.mojang.blaze3d.platform;

public class GlStateManager {
    /**
     * Only two blend factors exist here, unlike Minecraft's full set.
     */
    public enum SourceFactor { ONE, ONE_MINUS_DST_COLOR }

    public enum DestFactor { ZERO, ONE_MINUS_SRC_COLOR }
}
