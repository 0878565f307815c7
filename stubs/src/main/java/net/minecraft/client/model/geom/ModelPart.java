// Stand-in for Minecraft's ModelPart: a baked model part; it has no geometry here.
package net.minecraft.client.model.geom;

/**
 * Has no cubes or children here, unlike Minecraft's.
 */
public final class ModelPart {
}
