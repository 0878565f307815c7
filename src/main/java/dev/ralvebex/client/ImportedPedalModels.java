/*
 * Draws the animated pedal models. Each of three variants is a list of parts whose pivot position,
 * rotation, extra translation and scale are interpolated between a start pose and an end pose by a
 * progress value. The static initializer loads every part model through PreLoadedModel. It also
 * precomputes one matrix for each part whose two poses are identical, so render applies that
 * matrix directly and interpolates only the remaining parts. render takes the variant index,
 * shifts the whole group by that variant's row in OFFSETS, then draws each part inside its own
 * pushed pose. All positions are in sixteenths of a block and are divided by 16 before use.
 */
package dev.ralvebex.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;

import moth.boxxed.panels.util.PreLoadedModel;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public final class ImportedPedalModels {
    /**
     * Per-part pose data in sixteenths: start and end are the pivot the rotation turns around at
     * progress 0 and 1, delta is added in full at progress 1, and ratio is the scale reached at
     * progress 1 around the point from.
     */
    private record Part(PreLoadedModel model, float[] start, float[] end,
            Quaternionf startRotation, Quaternionf endRotation, float[] delta,
            float[] ratio, float[] from) {
    }

    /**
     * Reused per thread so an animated part needs no new quaternion each frame; it is overwritten
     * with set before every use.
     */
    private static final ThreadLocal<Quaternionf> SCRATCH_ROTATION = ThreadLocal.withInitial(Quaternionf::new);

    /**
     * Takes angles in degrees in x, y, z order and passes them to rotationZYX, which expects them
     * as z, y, x.
     */
    private static Quaternionf rotation(float x, float y, float z) {
        return new Quaternionf().rotationZYX((float) Math.toRadians(z),
                (float) Math.toRadians(y), (float) Math.toRadians(x));
    }

    private static Part part(String name, float[] start, float[] end,
            Quaternionf startRotation, Quaternionf endRotation, float[] delta,
            float[] ratio, float[] from) {
        // Every model lives under the dashpanels_ultra namespace at module/pedals/ plus the given
        // name, for example module/pedals/impulse/base.
        return new Part(PreLoadedModel.create(ResourceLocation.fromNamespaceAndPath(
                        "dashpanels_ultra", "module/pedals/" + name)),
                start, end, startRotation, endRotation, delta, ratio, from);
    }

    /**
     * Row order is the render index: 0 holds the impulse parts, 1 the vector parts and 2 the
     * afterburner parts, and OFFSETS must keep the same order.
     */
    private static final Part[][] PARTS = {
            {
                    part("impulse/footplate", new float[] {7, 5, 11}, new float[] {8, 5, 11},
                            rotation(0, 0, 0), rotation(-22.5f, 0, 0),
                            new float[] {0f, 0f, 0f}, new float[] {1, 1, 1},
                            new float[] {6, 3, 6.9f}),
                    part("impulse/base", new float[] {0, 0, 0}, new float[] {0, 0, 0},
                            rotation(0, 0, 0), rotation(0, 0, 0),
                            new float[] {0f, 0f, 0f}, new float[] {1, 1, 1},
                            new float[] {6, 4, 11}),
                    part("impulse/linkage", new float[] {7, 4.6f, 11}, new float[] {8, 5, 11},
                            rotation(22.5f, 0, 0), rotation(0, 0, 0),
                            new float[] {0f, 0.03045f, 0.15307f}, new float[] {1, 1, 1},
                            new float[] {6, 1.6f, 8}),
            },
            {
                    part("vector/fixed_section_01", new float[] {10, 0, 6}, new float[] {10, 0, 6},
                            rotation(0, -90, 0), rotation(0, -90, 0),
                            new float[] {0f, 0f, 0f}, new float[] {1, 1, 1},
                            new float[] {7, 0, 6}),
                    part("vector/fixed_section_02", new float[] {7, 0, 6}, new float[] {7, 0, 6},
                            rotation(0, -90, 0), rotation(0, -90, 0),
                            new float[] {0f, 0f, 0f}, new float[] {1, 1, 1},
                            new float[] {4, 0, 6}),
                    part("vector/fixed_section_03", new float[] {8, 0, 6}, new float[] {8, 0, 6},
                            rotation(0, -90, 0), rotation(0, -90, 0),
                            new float[] {0f, 0f, 0f}, new float[] {1, 1, 1},
                            new float[] {12, 0, 5}),
                    part("vector/fixed_section_04", new float[] {8, 0, -1}, new float[] {8, 0, -1},
                            rotation(0, -90, 0), rotation(0, -90, 0),
                            new float[] {0f, 0f, 0f}, new float[] {1, 1, 1},
                            new float[] {12, 0, -2}),
                    part("vector/fixed_section_05", new float[] {8, 0, 0}, new float[] {8, 0, 0},
                            rotation(0, -90, 0), rotation(0, -90, 0),
                            new float[] {0f, 0f, 0f}, new float[] {1, 1, 1},
                            new float[] {12, 0, -1}),
                    part("vector/moving_section_01", new float[] {10, 2, 4}, new float[] {8, 2, 4},
                            rotation(-90f, -65f, 90f), rotation(-90f, -20, 90f),
                            new float[] {-2f, 0f, -2f}, new float[] {1, 1, 1},
                            new float[] {9, 2, 4}),
                    part("vector/moving_section_02", new float[] {10, 2, 4},
                            new float[] {8, 2.7f, 0.4f}, rotation(-90f, -65f, 90f),
                            rotation(-90f, -30f, 90f), new float[] {-1.49492f, -2.73437f, -5.6f},
                            new float[] {1, 1, 1}, new float[] {9, 5, 4}),
                    part("vector/moving_section_03", new float[] {12, 2, 4},
                            new float[] {8, 2.7f, 0.4f}, rotation(-90f, -65f, 90f),
                            rotation(-90f, -30f, 90f), new float[] {-3.49492f, -2.73437f, -7.6f},
                            new float[] {1, 1, 1}, new float[] {11, 5, 7}),
                    part("vector/moving_section_04", new float[] {10, 2, 4},
                            new float[] {8, 2.7f, 0.4f}, rotation(-90f, -65f, 90f),
                            rotation(-90f, -30f, 90f), new float[] {-1.49492f, -2.73437f, -5.6f},
                            new float[] {1, 1, 1}, new float[] {9, 5, 7}),
                    part("vector/moving_section_05", new float[] {10, 2, 6}, new float[] {10, 2, 2},
                            rotation(0, -90, 0), rotation(0, -90, 0),
                            new float[] {0f, 0f, -4f}, new float[] {1, 1, 1},
                            new float[] {12, 1, 7}),
                    part("vector/moving_section_06", new float[] {10, 6, 6}, new float[] {10, 6, 2},
                            rotation(90f, -67.5f, -90f), rotation(90f, -67.5f, -90f),
                            new float[] {0f, 0f, -4f}, new float[] {1, 1, 1},
                            new float[] {10, 6, 6}),
                    part("vector/moving_section_07", new float[] {10, 6.9f, 6.4f},
                            new float[] {10, 6.9f, 2.4f}, rotation(90f, -67.5f, -90f),
                            rotation(90f, -67.5f, -90f), new float[] {0f, 0f, -4f},
                            new float[] {1, 1, 1}, new float[] {10, 6.9f, 6.4f}),
            },
            {
                    part("afterburner/fixed_section_01", new float[] {7, 5, 11},
                            new float[] {7, 5, 11}, rotation(45, 0, 0),
                            rotation(45, 0, 0), new float[] {0f, 0f, 0f},
                            new float[] {1, 1, 1}, new float[] {5, 3, 5}),
                    part("afterburner/fixed_section_02", new float[] {12, 5, 11},
                            new float[] {12, 5, 11}, rotation(45, 0, 0),
                            rotation(45, 0, 0), new float[] {0f, 0f, 0f},
                            new float[] {1, 1, 1}, new float[] {10, 3, 5}),
                    part("afterburner/fixed_section_03", new float[] {8, 4.2f, 10.3f},
                            new float[] {8, 4.2f, 10.3f}, rotation(-22.5f, 0, 0),
                            rotation(-22.5f, 0, 0), new float[] {0f, 0f, 0f},
                            new float[] {1, 1, 1}, new float[] {5, 3.2f, 9.3f}),
                    part("afterburner/fixed_section_04", new float[] {0, 0, 0},
                            new float[] {0, 0, 0}, rotation(0, 0, 0),
                            rotation(0, 0, 0), new float[] {0f, 0f, 0f},
                            new float[] {1, 1, 1}, new float[] {5, 2.9f, 4.7f}),
                    part("afterburner/moving_section_01", new float[] {8, 4.2f, 10.2f},
                            new float[] {8, 4.2f, 10.2f}, rotation(-22.5f, 0, 0),
                            rotation(-45f, 0, 0), new float[] {0f, 0f, 0f},
                            new float[] {1, 1, 1}, new float[] {6, 2.47989f, 7.87570f}),
                    part("afterburner/moving_section_02", new float[] {8, 4.2f, 10.2f},
                            new float[] {8, 4.2f, 10.2f}, rotation(45, 0, 0),
                            rotation(22.5f, 0, 0), new float[] {0f, 0f, 0f},
                            new float[] {1, 1, 1}, new float[] {7, 3.33137f, 4.2f}),
                    part("afterburner/moving_section_03", new float[] {5, 4.2f, 10.2f},
                            new float[] {5, 4.2f, 10.2f}, rotation(45, 0, 0),
                            rotation(22.5f, 0, 0), new float[] {0f, 0f, 0f},
                            new float[] {1, 1, 1}, new float[] {6, 3.33137f, 4.2f}),
            },
    };

    /**
     * Whole-group shift for each render index, in sixteenths, applied before any part is placed.
     */
    private static final float[][] OFFSETS = {
            {-6, -0.85614f, -5},
            {-6, 0, -2},
            {-5, -2.893437f, -4.324312f},
    };
    /**
     * Keyed by the Part instances of PARTS and looked up in render with those same instances, so
     * identity lookup is enough.
     */
    private static final Map<Part, Matrix4f> FIXED = new IdentityHashMap<>();
    static {
        for (Part[] parts : PARTS) {
            for (Part part : parts) {
                // A part counts as fixed only when nothing changes with progress: same pivot, same
                // rotation, zero delta and unit scale. vector/moving_section_06 keeps one rotation
                // but moves its pivot, so it is still interpolated.
                if (Arrays.equals(part.start, part.end)
                        && part.startRotation.equals(part.endRotation)
                        && Arrays.equals(part.delta, new float[3])
                        && Arrays.equals(part.ratio, new float[] {1, 1, 1})) {
                    // Converts the pivot to blocks; for example, vector/fixed_section_01 has pivot
                    // {10, 0, 6}, which becomes 0.625, 0, 0.375.
                    float x = part.start[0] / 16;
                    float y = part.start[1] / 16;
                    float z = part.start[2] / 16;
                    // Translating to the pivot, rotating and translating back rotates the model
                    // about the pivot, the same sequence render builds step by step for moving
                    // parts.
                    FIXED.put(part, new Matrix4f().translation(x, y, z).rotate(part.startRotation)
                            .translate(-x, -y, -z));
                }
            }
        }
    }

    /**
     * Has no body, but calling it forces class initialization, which creates the models and fills
     * FIXED at that moment instead of on the first render.
     */
    public static void init() {
    }

    public static void render(int index, PoseStack pose, float progress, int light) {
        // Progress outside 0..1 is clamped, so parts never move past their start or end pose.
        float t = Math.clamp(progress, 0, 1);
        // index must be 0, 1 or 2; any other value throws when indexing OFFSETS.
        float[] off = OFFSETS[index];
        // The outer push keeps the group offset from reaching the caller; it is popped after the
        // loop.
        pose.pushPose();
        pose.translate(off[0] / 16, off[1] / 16, off[2] / 16);
        for (Part part : PARTS[index]) {
            pose.pushPose();
            // null means the part is animated and takes the interpolation path below.
            Matrix4f fixed = FIXED.get(part);
            if (fixed != null) {
                pose.mulPose(fixed);
                // When the ExtraModels.ghost flag is set, the model goes to ExtraModels.ghostModel
                // instead of the cutout render type; the animated branch makes the same choice.
                if (ExtraModels.ghost) {
                    ExtraModels.ghostModel(part.model.get(), pose, light);
                } else {
                    part.model.render(pose, RenderType.cutout(), light);
                }
                // Popping before continue keeps pushes and pops balanced; without it this part's
                // matrix would stay on the stack for the next part.
                pose.popPose();
                continue;
            }
            // Pivot interpolation: for impulse/footplate at t 0.5, x = 7 + (8 - 7) * 0.5 = 7.5,
            // then 7.5 / 16 = 0.46875.
            float x = (part.start[0] + (part.end[0] - part.start[0]) * t) / 16;
            float y = (part.start[1] + (part.end[1] - part.start[1]) * t) / 16;
            float z = (part.start[2] + (part.end[2] - part.start[2]) * t) / 16;
            pose.translate(x, y, z);
            // set copies startRotation into the scratch quaternion, so slerp changes only the copy
            // and the stored start rotation stays as it is.
            pose.mulPose(SCRATCH_ROTATION.get().set(part.startRotation).slerp(part.endRotation, t));
            pose.translate(-x, -y, -z);
            // Pose operations act on vertices in reverse order. Each vertex is first scaled about
            // from, then moved by delta, then rotated about the pivot. For example,
            // vector/moving_section_05 at t 1 moves -4 / 16 = -0.25 on z.
            pose.translate(part.delta[0] * t / 16, part.delta[1] * t / 16, part.delta[2] * t / 16);
            pose.translate(part.from[0] / 16, part.from[1] / 16, part.from[2] / 16);
            // Scale runs from 1 at t 0 to ratio at t 1; with ratio {1, 1, 1}, as in every part
            // listed, it stays 1.
            pose.scale(1 + (part.ratio[0] - 1) * t, 1 + (part.ratio[1] - 1) * t,
                    1 + (part.ratio[2] - 1) * t);
            pose.translate(-part.from[0] / 16, -part.from[1] / 16, -part.from[2] / 16);
            if (ExtraModels.ghost) {
                ExtraModels.ghostModel(part.model.get(), pose, light);
            } else {
                part.model.render(pose, RenderType.cutout(), light);
            }
            pose.popPose();
        }
        pose.popPose();
    }
}
