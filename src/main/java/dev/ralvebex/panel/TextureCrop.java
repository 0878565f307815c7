package dev.ralvebex.panel;

/** Splits a 16-pixel edge, shortened by the given insets, into two texture slices. */
public final class TextureCrop {
    public record Slice(int offset, int length, int textureStart) {}

    private TextureCrop() {}

    /**
     * Example: insets 3 and 2 leave 11 pixels; the first slice gets 6 and the second 5. The second
     * slice's texture range ends at maxEnd. Wall textures use a wider range.
     */
    public static Slice[] axis(int minOcclusion, int maxOcclusion, boolean minJoin, boolean maxJoin, boolean wall) {
        int visible = 16 - minOcclusion - maxOcclusion;
        // An odd length gives the extra pixel to the first slice when its inset is the larger one.
        int minLength = visible / 2 + (visible % 2 != 0 && minOcclusion > maxOcclusion ? 1 : 0);
        int maxLength = visible - minLength;
        // Joined edges sample the texture away from its outer border.
        int minStart = minJoin ? wall ? 16 : 2 : 0;
        int maxEnd = wall ? maxJoin ? 32 : 48 : maxJoin ? 14 : 16;
        return new Slice[]{new Slice(0, minLength, minStart), new Slice(minLength, maxLength, maxEnd - maxLength)};
    }
}
