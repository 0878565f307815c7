/*
 * Turns a player's look into a pixel on a disk computer's 160 by 120 screen and handles
 * middle-click radar zoom packets. hit accepts the selected module only when it is a powered disk
 * computer with a closed drive in RADAR or TETRIS mode. It then moves the eye and the view
 * direction into module space with the inverted module matrix and intersects that ray with the
 * plane z = SCREEN_Z. receive checks a client packet, reruns hit on the server, and applies a zoom
 * at most once per player per game tick.
 */
package dev.ralvebex.module;

import dev.ralvebex.network.SableSpace;
import dev.ralvebex.panel.StockPanelSupport;
import dev.ralvebex.panel.UltraPanelBlockEntity;

import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;
import moth.boxxed.panels.index.PanelTags;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Casts the player's view ray onto the screen plane of a disk computer and maps it to screen pixels.
 */
public final class ComputerScreenInteraction {
    private static final double SCREEN_Z = 0.06;

    private ComputerScreenInteraction() {}

    public record Hit(DiskComputerModule computer, double x, double y) {}

    public static Hit hit(AbstractPanelBlockEntity panel, Player player) {
        moth.boxxed.panels.api.module.Module selected = panel instanceof UltraPanelBlockEntity ultra ? ultra.select(player)
                : StockPanelSupport.select(panel, player);
        if (!(selected instanceof DiskComputerModule computer)
                || !computer.powered() || computer.driveOpen()
                || (computer.mode() != DiskComputerModule.Mode.RADAR && computer.mode() != DiskComputerModule.Mode.TETRIS)) return null;
        Matrix4f inverse = panel instanceof UltraPanelBlockEntity ultra
                ? ultra.moduleMatrix(computer).invert() : StockPanelSupport.matrix(panel, computer).invert();
        Vector3f eye = inverse.transformPosition(
                SableSpace.localEye(panel, player)
                        .subtract(Vec3.atLowerCornerOf(panel.getBlockPos())).toVector3f());
        Vector3f direction = inverse.transformDirection(
                SableSpace.localDirection(panel, player).toVector3f());
        // Rays whose z is at or below 1e-6 are rejected, which also keeps the division below away
        // from zero.
        if (direction.z <= 1.0e-6) return null;
        double distance = (SCREEN_Z - eye.z) / direction.z;
        // The hit must lie ahead of the eye and no farther than the player's interaction range
        // plus 2 blocks.
        if (!Double.isFinite(distance) || distance < 0 || distance > player.blockInteractionRange() + 2) return null;
        // Pixels count from local x 0.625 and y 0.75 toward smaller coordinates, at 320 pixels per
        // block, so the screen spans 0.5 by 0.375 blocks. For example, a hit at local x 0.5 gives
        // (0.625-0.5)*320 = 40.
        double x = (0.625 - eye.x - direction.x * distance) * 320.0;
        double y = (0.75 - eye.y - direction.y * distance) * 320.0;
        return x >= 0 && x < 160 && y >= 0 && y < 120 ? new Hit(computer, x, y) : null;
    }

    /** Not while sneaking or holding a wrench; buttons other than 0 also need an empty main hand. */
    public static boolean allowed(Player player, int button) {
        return !player.isShiftKeyDown() && !player.getMainHandItem().is(PanelTags.Items.WRENCH)
                && (button == 0 || player.getMainHandItem().isEmpty());
    }

    public static void receive(ServerPlayer player, CompoundTag tag) {
        int button = tag.getInt("button");
        // Only button 2 is handled, and allowed then also requires an empty main hand, no sneaking
        // and no wrench.
        if (button != 2 || !allowed(player, button) || !player.mayBuild()) return;
        BlockPos pos = BlockPos.of(tag.getLong("pos"));
        ServerLevel level = player.serverLevel();
        // The position comes from the client, so its chunk must be loaded, it must hold a panel,
        // and the player must be near that panel.
        if (!level.hasChunkAt(pos) || !(level.getBlockEntity(pos) instanceof AbstractPanelBlockEntity panel)
                || !SableSpace.near(panel, player)) return;
        Hit target = hit(panel, player);
        // The packet's id must match the computer the server itself finds under the player's view.
        if (target == null || target.computer().mode() != DiskComputerModule.Mode.RADAR
                || !tag.hasUUID("id") || !target.computer().id().equals(tag.getUUID("id"))) return;

        long now = level.getGameTime();
        CompoundTag data = player.getPersistentData();
        // Persistent data keeps the tick of the last accepted click, so a second packet in the
        // same tick is dropped.
        if (data.contains("ultra_screen_click_at") && data.getLong("ultra_screen_click_at") == now) return;
        data.putLong("ultra_screen_click_at", now);
        if (button == 2) target.computer().radarZoom(tag.getInt("zoom"));
    }
}
