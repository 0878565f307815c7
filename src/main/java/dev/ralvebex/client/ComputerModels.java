/*
 * Draws a disk computer module in the world: the body model (chosen by drive state and whether the
 * screen is lit), the loaded disk in its slot, and then either the ComputerCraft terminal or a
 * 160x120 software canvas. For canvas modes, bake lays down rectangles for the BIOS, snake,
 * shield, maze or radar screen. flatten then rasterizes them into a pixel array and merges them
 * back into fewer rectangles. The result is cached on the computer in canvasCache and rebuilt only
 * when the frame revision, radar sweep or heading changes. Every frame the cached rectangles are
 * emitted as full-bright quads, then text and live overlays (shield arc, target brackets, pointer
 * crosshair) are drawn at raised depths. render installs its buffer source in ModuleRenderContext
 * and restores the previous one afterwards.
 */
package dev.ralvebex.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.ralvebex.compat.cc.MonitorTerminalRenderer;
import dev.ralvebex.module.DiskComputerModule;
import dev.ralvebex.module.MonitorModule;
import dev.ralvebex.module.RadarSweep;
import dev.ralvebex.module.ShieldGame;

import moth.boxxed.panels.util.PreLoadedModel;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

public final class ComputerModels {

    /**
     * Resolves a model under the dashpanels_ultra namespace, below module/disk_computer/.
     */
    private static PreLoadedModel model(String n) {
        return PreLoadedModel.create(ResourceLocation.fromNamespaceAndPath("dashpanels_ultra", "module/disk_computer/" + n));
    }

    /**
     * Body variants; the four models pair drive open/closed with lit/unlit, and render picks one
     * per frame.
     */
    private static final PreLoadedModel CLOSED        = model("closed");
    private static final PreLoadedModel OPEN          = model("open");
    private static final PreLoadedModel CLOSED_ACTIVE = model("closed_active");
    private static final PreLoadedModel OPEN_ACTIVE   = model("open_active");
    /**
     * Disk models keyed by mode in renderDisk; Mode.TETRIS shows the orbital_shield disk.
     */
    private static final PreLoadedModel DISK_CC       = model("disks/computer_craft");
    private static final PreLoadedModel DISK_RADAR    = model("disks/create_radar");
    private static final PreLoadedModel DISK_SNAKE    = model("disks/snake");
    private static final PreLoadedModel DISK_TETRIS   = model("disks/orbital_shield");
    private static final PreLoadedModel DISK_MAZE     = model("disks/maze");

    /**
     * Palette in ARGB with full alpha, so flatten copies these colours straight into the pixel
     * array without blending.
     */
    private static final int BLACK = 0xFF000000;
    private static final int WHITE = 0xFFFFFFFF;
    private static final int RED = 0xFF9A6759;
    private static final int GREEN = 0xFF588D43;
    private static final int BLUE = 0xFF352879;
    private static final int YELLOW = 0xFFB8C76F;
    private static final int GREY = 0xFF444444;

    /**
     * Per-computer render cache kept in computer.canvasCache. revision, sweepKey and headingKey
     * start at MIN_VALUE so the first canvas call always bakes. rectangles holds drawing commands
     * during bake and the merged runs after flatten. pixels is the 160x120 ARGB scratch raster
     * used by flatten.
     */
    private static final class Canvas {
        long revision = Long.MIN_VALUE;
        final java.util.ArrayList<Rect> rectangles = new java.util.ArrayList<>();
        final int[] pixels = new int[160 * 120];
        int sweepKey = Integer.MIN_VALUE;
        int headingKey = Integer.MIN_VALUE;
        //Sine/cosine of the current heading, cached when the canvas is baked.
        double rotateSin, rotateCos;
        /**
         * Created lazily by canvas the first time the computer renders in radar mode, then reused
         * to read the heading.
         */
        RadarScreenFrame frame;
    }

    private static final int LIGHT_BLUE = 0xFF6C5EB5;

    private ComputerModels() {}

    /**
     * Empty body; calling it loads the class, which runs the static initializers that create the
     * models and the radar rings.
     */
    public static void init() {}

    public static void render(DiskComputerModule computer, PoseStack pose, MultiBufferSource buffers,
                              int light, float partial) {
        // The returned previous source is restored in the finally block, so an exception while
        // drawing cannot leave this frame's buffers installed.
        MultiBufferSource previous = ModuleRenderContext.set(buffers);
        try {
            //The screen is lit when powered, or shows the BIOS when no disk is loaded.
            boolean display = computer.powered() || computer.mode() == DiskComputerModule.Mode.NONE;
            // Ghost rendering and a dark screen both use the unlit body models.
            PreLoadedModel body = ExtraModels.ghost || !display
                    ? (computer.driveOpen() ? OPEN : CLOSED)
                    : (computer.driveOpen() ? OPEN_ACTIVE : CLOSED_ACTIVE);
            body.render(pose, RenderType.cutout(), light);
            SpeakerModels.render(computer, pose, light);

            // The disk is drawn before the early return, so it stays visible even when the screen
            // is dark.
            renderDisk(computer, pose, light);
            if (ExtraModels.ghost || !display) return;

            //ComputerCraft draws its own terminal for CC disks.
            if (computer.ccActive() && MonitorModule.hasComputerCraft() && computer.screen().length > 0) {
                MonitorTerminalRenderer.render(computer, pose, buffers);
                ComputerScreenEffects.render(computer, pose, buffers);
                return;
            }

            canvas(computer, pose, buffers, partial);
            ComputerScreenEffects.render(computer, pose, buffers);
        } finally {
            ModuleRenderContext.set(previous);
        }
    }

    private static void renderDisk(DiskComputerModule computer, PoseStack pose, int light) {
        PreLoadedModel disk = switch (computer.mode()) {
            case CC -> DISK_CC;
            case RADAR -> DISK_RADAR;
            case SNAKE -> DISK_SNAKE;
            case TETRIS -> DISK_TETRIS;
            case MAZE -> DISK_MAZE;
            // No disk model is drawn for NONE or any other unmatched mode.
            default -> null;
        };
        if (disk == null) return;
        pose.pushPose();
        try {
            //Seat the loaded disk in the drive slot, pulled out when the drive is open.
            pose.translate(0.3125F, 0.083125F, (computer.driveOpen() ? -1.5F : 4.5F) / 16F);
            pose.scale(0.9F, 0.6F, 0.9F);
            // Applied to the model first: the model point (0.5, 0.34375, 0.4375) is moved to the
            // origin, scaled, and then placed at the slot position set by the first translate.
            pose.translate(-0.5F, -0.34375F, -0.4375F);
            disk.render(pose, RenderType.cutout(), light);
        } finally {
            pose.popPose();
        }
    }

    /**
     * A canvas-pixel rectangle with an ARGB colour; 1x1 instances serve as single pixels.
     */
    private record Rect(int x, int y, int w, int h, int color) {}

    private static void rect(Canvas cache, int x, int y, int w, int h, int color) {
        cache.rectangles.add(new Rect(x, y, w, h, color));
    }

    /**
     * Bresenham line emitted as 1x1 rects. The 400-step cap bounds the loop well above the
     * 200-step canvas diagonal. For example, (80,65) to (80,113) gives dx=0 and dy=-48; every step
     * takes only the y branch, producing 49 pixels.
     */
    private static void line(Canvas cache, int x, int y, int x2, int y2, int color) {
        int dx = Math.abs(x2 - x), sx = x < x2 ? 1 : -1;
        int dy = -Math.abs(y2 - y), sy = y < y2 ? 1 : -1, error = dx + dy;
        for (int i = 0; i < 400; i++) {
            rect(cache, x, y, 1, 1, color);
            if (x == x2 && y == y2) return;
            int e = 2 * error;
            if (e >= dy) { error += dy; x += sx; }
            if (e <= dx) { error += dx; y += sy; }
        }
    }

    //Rebuilds the canvas rectangles for the current mode; the heading rotation
    //is cached for projecting radar contacts.
    private static void bake(DiskComputerModule computer, Canvas cache, float sweepAngle) {
        // Relies on canvas having stored the new heading in headingKey before calling bake;
        // paintRadar and targetOverlay read these cached values.
        cache.rotateSin = Math.sin(Math.toRadians(cache.headingKey));
        cache.rotateCos = Math.cos(Math.toRadians(cache.headingKey));
        cache.rectangles.clear();
        // No disk: a blue BIOS background with a darker 13-pixel title bar; bios draws the text
        // later.
        if (computer.mode() == DiskComputerModule.Mode.NONE) {
            rect(cache, 0, 0, 160, 120, 0xFF0000AA);
            rect(cache, 0, 0, 160, 13, 0xFF000066);
            return;
        }
        // Every disk mode starts from a black screen with a grey title bar that holds the label
        // drawn in canvas.
        rect(cache, 0, 0, 160, 120, BLACK);
        rect(cache, 0, 0, 160, 13, GREY);
        if (computer.mode() == DiskComputerModule.Mode.SNAKE) {
            // A 1-pixel white frame around a 144x96 field of 24x16 cells, 6 pixels each. Cell
            // index c maps to column c % 24 and row c / 24; for example, cell 50 is column 2, row
            // 2, at pixel (20,30). The 5x5 fill leaves a 1-pixel gap between cells.
            rect(cache, 7, 17, 146, 98, WHITE);
            rect(cache, 8, 18, 144, 96, BLACK);
            int food = computer.food();
            // A negative food index draws no food.
            if (food >= 0) rect(cache, 8 + food % 24 * 6, 18 + food / 24 * 6, 5, 5, YELLOW);
            for (int i = 0; i < computer.snake().size(); i++) {
                int cell = computer.snake().get(i);
                // Index 0 is the head and is drawn yellow; the body is white.
                rect(cache, 8 + cell % 24 * 6, 18 + cell / 24 * 6, 5, 5, i == 0 ? YELLOW : WHITE);
            }
            // Grey box behind the snake status text that canvas centres at y=50.
            if (computer.paused() || computer.gameOver()) rect(cache, 20, 44, 120, 37, GREY);
        } else if (computer.mode() == DiskComputerModule.Mode.TETRIS) {
            paintShield(computer, cache);
        } else if (computer.mode() == DiskComputerModule.Mode.MAZE) {
            paintMaze(computer, cache);
        } else if (computer.mode() == DiskComputerModule.Mode.RADAR) {
            paintRadar(computer, cache, sweepAngle);
        }
    }

    private static void paintShield(DiskComputerModule computer, Canvas cache) {
        ShieldGame game = computer.shield();
        for (int i = 0; i < 18; i++) {
            // Eighteen star pixels scattered by modular steps, skipped within 26 pixels (676 =
            // 26²) of the planet centre (80,66). For example, i=1 gives (53,50), distance² 985, so
            // it is drawn.
            int x = 6 + (i * 47) % 148, y = 19 + (i * 31) % 96;
            if ((x - 80) * (x - 80) + (y - 66) * (y - 66) > 676) rect(cache, x, y, 1, 1, GREY);
        }
        // Planet disc of radius 9 (81 = 9²). Columns with x>4 are shaded darker, a hashed pattern
        // paints green on the left, and a positive flash overrides every pixel, alternating red
        // and white by parity.
        for (int y = -9; y <= 9; y++) for (int x = -9; x <= 9; x++) {
            if (x * x + y * y > 81) continue;
            int c = x > 4 ? BLUE : LIGHT_BLUE;
            if (((x * 3 + y * 7) & 15) < 6 && x < 4) c = GREEN;
            //Two white highlight stripes across the planet.
            if ((y == -3 && x >= -5 && x <= 1) || (y == 4 && x >= 0 && x <= 5)) c = WHITE;
            if (game.flash() > 0) c = game.flash() % 2 == 0 ? RED : WHITE;
            rect(cache, 80 + x, 66 + y, 1, 1, c);
        }
        for (int i = 0; i < 12; i++) {
            // Slots with radius 0 or less are inactive. Active objects sit at angle and radius
            // from the planet centre, with a red 3-pixel tail running outward and a white 2x2
            // head.
            if (game.radius(i) <= 0) continue;
            double a = Math.toRadians(game.angle(i));
            double cx = Math.cos(a), cy = Math.sin(a);
            float r = game.radius(i);
            int x = 80 + (int) Math.round(cx * r), y = 66 + (int) Math.round(cy * r);
            line(cache, x, y, 80 + (int) Math.round(cx * (r + 3F)), 66 + (int) Math.round(cy * (r + 3F)), RED);
            rect(cache, x, y, 2, 2, WHITE);
        }
        // Three life pips in the title bar: green for each remaining life, grey for lost ones.
        for (int i = 0; i < 3; i++) rect(cache, 132 + i * 8, 4, 5, 5, i < game.lives() ? GREEN : GREY);
    }

    private static void paintMaze(DiskComputerModule computer, Canvas cache) {
        dev.ralvebex.module.MazeGame game = computer.maze();
        // Before the maze is initialized, only the black screen and title bar are shown.
        if (!game.initialized()) return;
        // A 1-pixel white border around a 47x31 grid of 3-pixel cells (141x93 pixels): open cells
        // are black, walls blue.
        rect(cache, 8, 18, 143, 95, WHITE);
        for (int y = 0; y < 31; y++) for (int x = 0; x < 47; x++)
            rect(cache, 9 + x * 3, 19 + y * 3, 3, 3, game.open(x, y) ? BLACK : BLUE);
        // Fixed yellow plus drawn on cell (23,15), the centre cell of the grid.
        int gx = 78, gy = 64;
        rect(cache, gx + 1, gy, 1, 3, YELLOW); rect(cache, gx, gy + 1, 3, 1, YELLOW);
        // The player is a white plus on its current cell; cell (x,y) starts at pixel (9+3x,
        // 19+3y).
        int px = 9 + game.x() * 3, py = 19 + game.y() * 3;
        rect(cache, px + 1, py, 1, 3, WHITE); rect(cache, px, py + 1, 3, 1, WHITE);
        // Grey box behind the maze status text that canvas centres at y=60.
        if (computer.paused() || game.won()) rect(cache, 39, 53, 82, 22, GREY);
    }

    /**
     * Memoized arc runs keyed by whole degrees 0–359, so there are at most 360 entries.
     */
    private static final java.util.Map<Integer, java.util.List<Rect>> SHIELD_ARCS = new java.util.HashMap<>();
    /**
     * Builds the shield arc as horizontal runs: pixels in the ring from radius 20 to 22 (400 to
     * 484 squared) whose direction lies within 43° of the angle, tested by dot product ≥ |p|·cos
     * 43°. Scanning to x=23 while requiring x≤22 guarantees that a run touching the right edge is
     * closed. Runs are offset to the planet centre (80,66).
     */
    private static java.util.List<Rect> shieldArc(int angle) {
        return SHIELD_ARCS.computeIfAbsent(Math.floorMod(angle, 360), key -> {
            double dx = Math.cos(Math.toRadians(key)), dy = Math.sin(Math.toRadians(key));
            double limit = Math.cos(Math.toRadians(43));
            var runs = new java.util.ArrayList<Rect>();
            for (int y = -22; y <= 22; y++) {
                int start = Integer.MIN_VALUE;
                for (int x = -22; x <= 23; x++) {
                    int r = x * x + y * y;
                    boolean on = x <= 22 && r >= 400 && r <= 484 && x * dx + y * dy >= Math.sqrt(r) * limit;
                    if (on && start == Integer.MIN_VALUE) start = x;
                    if (!on && start != Integer.MIN_VALUE) {
                        runs.add(new Rect(80 + start, 66 + y, x - start, 1, YELLOW));
                        start = Integer.MIN_VALUE;
                    }
                }
            }
            return java.util.List.copyOf(runs);
        });
    }

    private static void shieldOverlay(DiskComputerModule computer, PoseStack pose, MultiBufferSource buffers) {
        // The arc normally follows the game angle. When this computer owns the pointer and it is
        // at least 2 pixels from the planet centre (squared distance ≥ 4), the arc points at the
        // pointer via atan2 instead. This only affects drawing.
        float angle = computer.shield().angle();
        if (KeyboardCapture.pointerFor(computer)) {
            double dx = KeyboardCapture.pointerX() - 80, dy = KeyboardCapture.pointerY() - 66;
            if (dx * dx + dy * dy >= 4) angle = (float) Math.toDegrees(Math.atan2(dy, dx));
        }
        VertexConsumer out = buffers.getBuffer(RenderType.textBackground());
        Matrix4f matrix = pose.last().pose();
        // Drawn every frame rather than baked, so the arc can follow the pointer without forcing a
        // rebake; the angle is rounded to the cache key.
        for (Rect r : shieldArc(Math.round(angle)))
            ComputerScreenEffects.quad(out, matrix, r.x, r.y, r.w, r.h, r.color);
    }

    /**
     * Hit test that returns the id of the contact nearest to canvas point (x,y). Contacts are
     * projected exactly as paintRadar does and must lie within 7 pixels (best starts at 49 = 7²).
     * Points outside the 48-pixel disc return an empty string. For example, with heading 0,
     * contact (500,0) projects to pixel (103,65); a pointer at (104,66) has distance 2 and selects
     * it.
     */
    public static String contactAt(DiskComputerModule computer, double x, double y) {
        if ((x - 80) * (x - 80) + (y - 65) * (y - 65) > 48 * 48) return "";
        int heading = new RadarScreenFrame().offset(computer);
        double sin = Math.sin(Math.toRadians(heading)), cos = Math.cos(Math.toRadians(heading));
        int[] points = computer.contacts();
        double best = 49;
        String id = "";
        // contacts is a flat array of x,z pairs; a trailing odd value is ignored, and on equal
        // distance the earlier contact wins.
        for (int i = 0; i + 1 < points.length; i += 2) {
            double rx = cos * points[i] + sin * points[i + 1];
            double rz = -sin * points[i] + cos * points[i + 1];
            //Match the radar rasterization instead of using real fractional
            //sample coordinates for hit testing. The fixed 160x120 canvas is
            //rendered at 0.003125 blocks/pixel.
            double px = 80 + Math.round(rx * 46 / 1000);
            double py = 65 + Math.round(rz * 46 / 1000);
            double distance = (x - px) * (x - px) + (y - py) * (y - py);
            if (distance < best) {
                best = distance;
                id = computer.contactId(i / 2);
            }
        }
        return id;
    }

    private static void pointerOverlay(DiskComputerModule computer, PoseStack pose, MultiBufferSource buffers) {
        // Only drawn while this computer holds the keyboard pointer.
        if (!KeyboardCapture.pointerFor(computer)) return;
        double px = KeyboardCapture.pointerX(), py = KeyboardCapture.pointerY();
        int x = (int) Math.round(px), y = (int) Math.round(py);
        pose.pushPose();
        try {
            // Raised 5 units so the cursor sits above the raster, text and target brackets.
            pose.translate(0, 0, 5);
            //Crosshair cursor: a white plus over a black outline.
            VertexConsumer out = buffers.getBuffer(RenderType.textBackground());
            var m = pose.last().pose();
            ComputerScreenEffects.quad(out, m, x - 3, y - 1, 7, 3, BLACK);
            ComputerScreenEffects.quad(out, m, x - 1, y - 3, 3, 7, BLACK);
            ComputerScreenEffects.quad(out, m, x - 2, y, 5, 1, WHITE);
            ComputerScreenEffects.quad(out, m, x, y - 2, 1, 5, WHITE);
        } finally { pose.popPose(); }
    }

    /**
     * Built once at class load; paintRadar appends these shared rects after the sweep fill so the
     * rings draw over it.
     */
    private static final java.util.List<Rect> RADAR_RINGS = radarRings();

    private static java.util.List<Rect> radarRings() {
        Canvas cache = new Canvas();
        for (int radius : new int[] {12, 24, 36, 48}) circle(cache, 80, 65, radius, GREEN);
        return java.util.List.copyOf(cache.rectangles);
    }

    /**
     * Midpoint circle with eight-way symmetry. Pixels where octants meet are emitted twice, which
     * flatten resolves to the same opaque colour.
     */
    private static void circle(Canvas cache, int cx, int cy, int radius, int color) {
        int x = radius, y = 0, error = 1 - radius;
        while (x >= y) {
            rect(cache, cx + x, cy + y, 1, 1, color); rect(cache, cx + y, cy + x, 1, 1, color);
            rect(cache, cx - y, cy + x, 1, 1, color); rect(cache, cx - x, cy + y, 1, 1, color);
            rect(cache, cx - x, cy - y, 1, 1, color); rect(cache, cx - y, cy - x, 1, 1, color);
            rect(cache, cx + y, cy - x, 1, 1, color); rect(cache, cx + x, cy - y, 1, 1, color);
            y++;
            if (error < 0) error += 2 * y + 1;
            else { x--; error += 2 * (y - x) + 1; }
        }
    }

    private static void paintRadar(DiskComputerModule computer, Canvas cache, float angle) {
        // Without radar data, only the black screen and title bar are shown.
        if (!computer.radarSeen()) return;
        float fov = computer.radarFov();
        RadarSweep.Mask mask = new RadarSweep.Mask(angle, fov);
        // Scans the bounding box of the radar disc (radius 48 around (80,65)) row by row, merging
        // equal colours into runs. Pixels inside the disc are grey where the sweep mask covers
        // them and black elsewhere. Colour 0 marks outside pixels, which never clashes with the
        // palette because every palette colour has full alpha. Column 129 is forced outside so
        // every open run is flushed inside the loop.
        for (int y = 17; y <= 113; y++) {
            int start = -1, last = 0;
            for (int x = 32; x <= 129; x++) {
                int dx = x - 80, dy = y - 65;
                boolean inside = x < 129 && (dx * dx + dy * dy <= 48 * 48);
                int color = inside ? (mask.contains(dx, dy, 48.0) ? GREY : BLACK) : 0;
                if (color != last) {
                    if (last != 0) rect(cache, start, y, x - start, 1, last);
                    start = x;
                    last = color;
                }
            }
            if (last != 0) rect(cache, start, y, 129 - start, 1, last);
        }
        cache.rectangles.addAll(RADAR_RINGS);
        int spokes = 4;
        // Five spokes spread evenly across the field of view, with the middle one yellow. For
        // example, sweep 0 with fov 90 draws spokes at -45, -22.5, 0, 22.5 and 45 degrees. Sine
        // drives x and cosine drives y, so 0° points straight down the screen, matching the south
        // label in compass.
        for (int n = 0; n <= spokes; n++) {
            double a = Math.toRadians(angle - fov / 2 + fov * n / spokes);
            line(cache, 80, 65, 80 + (int) Math.round(Math.sin(a) * 48), 65 + (int) Math.round(Math.cos(a) * 48),
                    n == spokes / 2 ? YELLOW : WHITE);
        }
        rect(cache, 79, 64, 3, 3, YELLOW);

        int[] points = computer.contacts();
        for (int i = 0; i + 1 < points.length; i += 2) {
            // Rotates each contact by the cached heading and scales 1000 units to 46 pixels,
            // keeping the farthest shown contact just inside the outer ring.
            double rx = cache.rotateCos * points[i] + cache.rotateSin * points[i + 1];
            double rz = -cache.rotateSin * points[i] + cache.rotateCos * points[i + 1];
            int px = 80 + (int) Math.round(rx * 46 / 1000), py = 65 + (int) Math.round(rz * 46 / 1000);
            if (rx * rx + rz * rz > 1000 * 1000) continue; //skip samples outside the display range
            // Each contact becomes a 3x3 yellow dot, clipped to the disc.
            for (int y = py - 1; y <= py + 1; y++) for (int x = px - 1; x <= px + 1; x++)
                if ((x - 80) * (x - 80) + (y - 65) * (y - 65) <= 48 * 48) rect(cache, x, y, 1, 1, YELLOW);
        }
    }

    private static void targetOverlay(DiskComputerModule computer, Canvas cache, PoseStack pose,
                                      MultiBufferSource buffers) {
        // Runs each frame after the text lift and reuses the rotation from the last bake, so the
        // brackets line up with the baked contact dots. Only the first matching contact is marked.
        if (computer.selectedContact().isEmpty()) return;
        int[] points = computer.contacts();
        for (int i = 0; i + 1 < points.length; i += 2) {
            if (!computer.selectedContact().equals(computer.contactId(i / 2))) continue;
            int px = 80 + (int) Math.round((cache.rotateCos * points[i]
                    + cache.rotateSin * points[i + 1]) * 46 / 1000);
            int py = 65 + (int) Math.round((-cache.rotateSin * points[i]
                    + cache.rotateCos * points[i + 1]) * 46 / 1000);
            VertexConsumer out = buffers.getBuffer(RenderType.textBackground());
            var m = pose.last().pose();
            // An 11x11 box reduced to corner brackets: border pixels whose other coordinate is 3
            // or more from the centre, giving five pixels per corner, clipped to the radar disc.
            for (int y = -5; y <= 5; y++) for (int x = -5; x <= 5; x++) {
                if ((Math.abs(x) == 5 && Math.abs(y) >= 3 || Math.abs(y) == 5 && Math.abs(x) >= 3)
                        && (px + x - 80) * (px + x - 80) + (py + y - 65) * (py + y - 65) <= 48 * 48)
                    ComputerScreenEffects.quad(out, m, px + x, py + y, 1, 1, YELLOW);
            }
            ComputerScreenEffects.quad(out, m, px, py, 1, 1, WHITE);
            return;
        }
    }

    /**
     * Two passes. The first paints the rectangles in order onto a black raster, clipped to
     * 160x120, so later rects cover earlier ones. Non-opaque colours are blended per channel; for
     * example, alpha 128 over black gives channel·128/255. The second pass rebuilds the rectangle
     * list from the pixels as horizontal runs, merging repeats down the rows.
     */
    private static void flatten(Canvas cache) {
        java.util.Arrays.fill(cache.pixels, BLACK);
        for (Rect rect : cache.rectangles) {
            int alpha = rect.color >>> 24;
            for (int y = Math.max(0, rect.y); y < Math.min(120, rect.y + rect.h); y++)
                for (int x = Math.max(0, rect.x); x < Math.min(160, rect.x + rect.w); x++) {
                    int index = x + y * 160;
                    if (alpha == 255) {
                        cache.pixels[index] = rect.color;
                        continue;
                    }
                    int before = cache.pixels[index];
                    int r = ((rect.color >> 16 & 255) * alpha + (before >> 16 & 255) * (255 - alpha)) / 255;
                    int g = ((rect.color >> 8 & 255) * alpha + (before >> 8 & 255) * (255 - alpha)) / 255;
                    int b = ((rect.color & 255) * alpha + (before & 255) * (255 - alpha)) / 255;
                    cache.pixels[index] = 0xFF000000 | (r << 16) | (g << 8) | b;
                }
        }
        cache.rectangles.clear();
        var previous = new it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap();
        var current = new it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap();
        previous.defaultReturnValue(-1);
        current.defaultReturnValue(-1);
        for (int y = 0; y < 120; y++) {
            current.clear();
            int x = 0;
            while (x < 160) {
                int first = x, color = cache.pixels[x + y * 160];
                while (x < 160 && cache.pixels[x + y * 160] == color) x++;
                int width = x - first;
                // Packs colour into bits 16–47, run start into bits 8–15 and width into bits 0–7;
                // starts (≤159) and widths (≤160) both fit in 8 bits.
                long key = ((long) color & 0xFFFFFFFFL) << 16 | ((long) first << 8) | width;
                int index = previous.get(key);
                // A run with the same colour, start and width as a run in the previous row extends
                // that rect by one row. For example, a 5x5 snake cell ends up as one 5x5 quad
                // instead of five rows.
                if (index >= 0) {
                    Rect old = cache.rectangles.get(index);
                    cache.rectangles.set(index, new Rect(old.x, old.y, old.w, old.h + 1, color));
                } else {
                    index = cache.rectangles.size();
                    cache.rectangles.add(new Rect(first, y, width, 1, color));
                }
                current.put(key, index);
            }
            // Swapping the maps means only runs from the row directly above can be extended;
            // current is cleared at the top of each row.
            var swap = previous;
            previous = current;
            current = swap;
        }
    }

    private static void canvas(DiskComputerModule computer, PoseStack pose, MultiBufferSource buffers,
                               float partial) {
        // Reuses the cache stored on the computer, replacing anything that is not a Canvas.
        Canvas cache = computer.canvasCache instanceof Canvas old ? old : new Canvas();
        computer.canvasCache = cache;
        // The sweep only changes the key in radar mode with data, so other modes do not rebake as
        // the radar angle moves.
        int sweepKey = computer.mode() == DiskComputerModule.Mode.RADAR && computer.radarSeen()
            ? Math.floorMod(Math.round(computer.renderRadarAngle(partial)), 360) : 0;
        int heading = 0;
        if (computer.mode() == DiskComputerModule.Mode.RADAR) {
            if (cache.frame == null) cache.frame = new RadarScreenFrame();
            heading = cache.frame.offset(computer);
        }
        if (cache.revision != computer.frameRevision() || cache.sweepKey != sweepKey
                || cache.headingKey != heading) {
            cache.revision = computer.frameRevision();
            cache.sweepKey = sweepKey;
            cache.headingKey = heading;
            // bake receives the absolute sweep angle; for example, sweep key 350 with heading 20
            // gives 10.
            bake(computer, cache, Math.floorMod(sweepKey + heading, 360));
            flatten(cache);
        }
        pose.pushPose();
        try {
            //Place the 160x120 raster on the screen face, turned and flipped so
            //its top-left pixel is at the screen's top-left.
            pose.translate(10F / 16F, 12F / 16F, 0.06F);
            pose.mulPose(Axis.YP.rotationDegrees(180));
            // 1/320 block per pixel makes the canvas 0.5 by 0.375 blocks; the negative y scale
            // makes canvas y grow downward.
            pose.scale(0.003125F, -0.003125F, 0.003125F);
            VertexConsumer out = buffers.getBuffer(RenderType.textBackground());
            var m = pose.last().pose();
            for (Rect r : cache.rectangles) {
                // Quad corners are emitted top-left, bottom-left, bottom-right, top-right, full
                // bright so world lighting does not dim the screen.
                out.addVertex(m, r.x, r.y, 0).setColor(r.color).setLight(LightTexture.FULL_BRIGHT);
                out.addVertex(m, r.x, r.y + r.h, 0).setColor(r.color).setLight(LightTexture.FULL_BRIGHT);
                out.addVertex(m, r.x + r.w, r.y + r.h, 0).setColor(r.color).setLight(LightTexture.FULL_BRIGHT);
                out.addVertex(m, r.x + r.w, r.y, 0).setColor(r.color).setLight(LightTexture.FULL_BRIGHT);
            }

            // The shield arc is lifted 0.1 above the raster, below the 0.5 lift used for text.
            if (computer.mode() == DiskComputerModule.Mode.TETRIS) { pose.pushPose(); pose.translate(0, 0, 0.1F); shieldOverlay(computer, pose, buffers); pose.popPose(); }
            //Lift text and overlays above the raster.
            pose.translate(0, 0, 0.5F);
            Font font = Minecraft.getInstance().font;
            // The BIOS screen draws only its own text, with no label, overlays or pointer.
            if (computer.mode() == DiskComputerModule.Mode.NONE) { bios(font, buffers, pose); return; }

            String label = switch (computer.mode()) {
                case CC -> "CC";
                case RADAR -> "RADAR";
                case SNAKE -> Component.translatable("game.dashpanels_ultra.ultra_tail").getString();
                case TETRIS -> Component.translatable("game.dashpanels_ultra.shield_short").getString();
                case MAZE -> Component.translatable("game.dashpanels_ultra.maze").getString();
                default -> "BOOT";
            };
            text(font, buffers, pose, "DASH / " + label, 4, 3, WHITE);
            if (computer.mode() == DiskComputerModule.Mode.SNAKE) {
                text(font, buffers, pose, Integer.toString(computer.score()), 138, 3, WHITE);
                if (computer.gameOver() || computer.paused()) {
                    // Won takes precedence over game over, which takes precedence over paused,
                    // when choosing the message key.
                    centered(font, buffers, pose, Component.translatable("screen.dashpanels_ultra."
                        + (computer.won() ? "snake_win" : computer.gameOver() ? "snake_over" : "snake_paused")), 50, WHITE);
                }
            } else if (computer.mode() == DiskComputerModule.Mode.TETRIS) {
                ShieldGame game = computer.shield();
                text(font, buffers, pose, Integer.toString(game.score()), 5, 109, WHITE);
                if (computer.paused() || game.over()) pauseWindow(font, buffers, pose, game.over());
            } else if (computer.mode() == DiskComputerModule.Mode.MAZE) {
                text(font, buffers, pose, Integer.toString(computer.maze().moves()), 133, 3, WHITE);
                if (computer.paused() || computer.maze().won()) centered(font, buffers, pose,
                        Component.translatable(computer.maze().won() ? "screen.dashpanels_ultra.maze_won" : "screen.dashpanels_ultra.maze_paused"), 60, WHITE);
            } else if (computer.mode() == DiskComputerModule.Mode.RADAR) {
                // Range in metres at the right of the title bar.
                text(font, buffers, pose, computer.range() + "m", 119, 3, WHITE);
                if (computer.radarSeen()) {
                    // Uses the baked heading so the compass labels rotate together with the
                    // contacts.
                    compass(font, buffers, pose, cache.headingKey);
                    if (!computer.selectedContact().isEmpty()) {
                        for (int i = 0; i < computer.contacts().length / 2; i++) {
                            if (computer.selectedContact().equals(computer.contactId(i))) {
                                // Shows the selected contact's 1-based position in the contact
                                // list.
                                text(font, buffers, pose, "#" + (i + 1), 4, 96, YELLOW);
                                break;
                            }
                        }
                    }
                    if (!computer.radarRunning())
                        text(font, buffers, pose, Component.translatable("screen.dashpanels_ultra.radar_hold").getString(), 4, 109, WHITE);
                }
            } else {
                // Reached in CC mode when the terminal is not drawn: the message says booting if
                // ComputerCraft is present, otherwise asks for it to be installed.
                message(font, buffers, pose, MonitorModule.hasComputerCraft() ? "booting" : "install_cc", 43);
            }
            if (computer.mode() == DiskComputerModule.Mode.RADAR)
                targetOverlay(computer, cache, pose, buffers);
            // Drawn last so the crosshair is above every other layer.
            pointerOverlay(computer, pose, buffers);
        } finally {
            pose.popPose();
        }
    }

    /**
     * Four fixed phrases styled with the minecraft:alt font, converted once to visual-order text
     * for the BIOS screen.
     */
    private static final net.minecraft.util.FormattedCharSequence[] BIOS_RUNES = java.util.stream.Stream.of(
            "ultra memory archive", "sector library panel", "device glyph matrix", "system boot terminal")
        .map(line -> net.minecraft.network.chat.Component.literal(line).withStyle(
            net.minecraft.network.chat.Style.EMPTY.withFont(
                net.minecraft.resources.ResourceLocation.withDefaultNamespace("alt")))
            .getVisualOrderText())
        .toArray(net.minecraft.util.FormattedCharSequence[]::new);

    /**
     * Places the four labels on a 44-pixel circle: i·90 + offset degrees, with sine for x and
     * cosine for y. The centre y of 61 sits 4 pixels above the radar centre so the text lands
     * roughly centred. For example, offset 0 puts south at (80,105) and east at (124,61), each
     * shifted left by half its width.
     */
    private static void compass(Font font, MultiBufferSource buffers, PoseStack pose, int offset) {
        String[] keys = {"south", "east", "north", "west"};
        for (int i = 0; i < 4; i++) {
            double angle = Math.toRadians(i * 90 + offset);
            String label = Component.translatable("screen.dashpanels_ultra.radar_" + keys[i]).getString();
            text(font, buffers, pose, label, 80 + (float) Math.sin(angle) * 44 - font.width(label) / 2f, 61 + (float) Math.cos(angle) * 44, WHITE);
        }
    }

    /**
     * Yellow 1-pixel frame from (5,16) to (154,118) around a black fill, lifted 1.25 above the
     * canvas text, with the status text another 0.5 higher.
     */
    private static void pauseWindow(Font font, MultiBufferSource buffers, PoseStack pose, boolean over) {
        pose.pushPose();
        try {
            pose.translate(0, 0, 5 * 0.25F);
            VertexConsumer out = buffers.getBuffer(RenderType.textBackground());
            var m = pose.last().pose();
            int line = YELLOW;
            ComputerScreenEffects.quad(out, m, 5, 16, 150, 1, line);
            ComputerScreenEffects.quad(out, m, 5, 118, 150, 1, line);
            ComputerScreenEffects.quad(out, m, 5, 17, 1, 101, line);
            ComputerScreenEffects.quad(out, m, 154, 17, 1, 101, line);
            ComputerScreenEffects.quad(out, m, 6, 17, 148, 101, BLACK);
            pose.translate(0, 0, 0.5F);
            centered(font, buffers, pose, Component.translatable("screen.dashpanels_ultra." + (over ? "tetris_over" : "tetris_paused")), 30, line);
        } finally { pose.popPose(); }
    }

    private static void bios(Font font, MultiBufferSource buffers, PoseStack pose) {
        text(font, buffers, pose, "DASH BIOS 1.03", 5, 3, WHITE);
        // Rune rows are drawn at y 20, 31, 42 and 53.
        for (int i = 0; i < BIOS_RUNES.length; i++)
            font.drawInBatch(BIOS_RUNES[i], 6, 20 + i * 11, WHITE, false,
                pose.last().pose(), buffers, Font.DisplayMode.NORMAL, 0, LightTexture.FULL_BRIGHT);
        int y = 75;
        // The no-boot message wraps at 144 pixels; rows fall at 75, 86, 97 and 108, and the loop
        // stops once y passes 108, so at most four rows are drawn.
        for (net.minecraft.util.FormattedCharSequence row :
                font.split(Component.translatable("screen.dashpanels_ultra.no_boot"), 144)) {
            font.drawInBatch(row, 8, y, WHITE, false, pose.last().pose(), buffers, Font.DisplayMode.NORMAL, 0, LightTexture.FULL_BRIGHT);
            y += 11;
            if (y > 108) break;
        }
    }

    private static void text(Font font, MultiBufferSource buffers, PoseStack pose, String t, float x, float y, int c) {
        // Draws without shadow at full brightness; every other screen text helper funnels through
        // this.
        font.drawInBatch(t, x, y, c, false, pose.last().pose(), buffers, Font.DisplayMode.NORMAL, 0, LightTexture.FULL_BRIGHT);
    }

    private static void centered(Font font, MultiBufferSource buffers, PoseStack pose, Component text, int y, int color) {
        // Trims the text to 148 pixels before centring it in the 160-pixel width.
        String visible = font.plainSubstrByWidth(text.getString(), 148);
        text(font, buffers, pose, visible, (160 - font.width(visible)) / 2f, y, color);
    }

    /**
     * Wraps at 142 pixels and centres each row. Starting at y=43, rows land at 43 through 98, so
     * at most six rows are drawn before y passes 108.
     */
    private static void message(Font font, MultiBufferSource buffers, PoseStack pose, String key, int y) {
        for (net.minecraft.util.FormattedCharSequence row :
                font.split(Component.translatable("screen.dashpanels_ultra." + key), 142)) {
            font.drawInBatch(row, (160 - font.width(row)) / 2f, y, WHITE, false,
                pose.last().pose(), buffers, Font.DisplayMode.NORMAL, 0, LightTexture.FULL_BRIGHT);
            y += 11;
            if (y > 108) break;
        }
    }
}
