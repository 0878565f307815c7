/*
 * Opens a skin picker for an ultra panel by sending the player the panel's skin, tint, bounds and
 * allowed skin list, and applies the skin packet the picker sends back. Both steps require that
 * the player may build and is near the panel. Applying checks the requested skin against the same
 * allowed list, then paints the target panel and, when asked, every ultra panel connected to it
 * through loaded face-adjacent blocks.
 */
package dev.ralvebex.compat;

import dev.ralvebex.network.SableSpace;
import dev.ralvebex.network.UltraMessage;
import dev.ralvebex.panel.UltraPanelBlockEntity;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import moth.boxxed.panels.api.panel.PanelType;
import moth.boxxed.panels.api.panel.skin.PanelSkinsServerManager;
import moth.boxxed.panels.api.panel.skin.ServerSkin;
import moth.boxxed.panels.network.packet.SetPanelSkinPacket;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Opens the DashPanels skin picker for ultra panels and applies the chosen skin and tint. */
public final class PanelPaint {
    /**
     * Never offered and rejected when requested, even when the skin server lists them.
     */
    private static final Set<ResourceLocation> RETIRED = Set.of(
            ResourceLocation.fromNamespaceAndPath("dashpanels", "kipti"),
            ResourceLocation.fromNamespaceAndPath("dashpanels", "nostromo"));
    private PanelPaint() {}

    public static void open(ServerPlayer player, UltraPanelBlockEntity panel) {
        if (!player.mayBuild() || !SableSpace.near(panel, player)) return;
        CompoundTag root = new CompoundTag();
        root.putString("op", "panel_paint_open");
        root.putLong("pos", panel.getBlockPos().asLong());
        // A panel without a skin reports the default panel type's default skin.
        root.putString("skin", panel.skin == null ? PanelType.DEFAULT.defaultSkin.toString() : panel.skin.toString());
        root.putInt("color", panel.skinColor);
        root.putIntArray("bounds", panel.bounds().toArray());

        ListTag skins = new ListTag();
        ServerSkin available = PanelSkinsServerManager.MAP.get(PanelType.DEFAULT);
        // The TreeSet drops duplicates and sorts the ids, so the default skin appears once and the
        // list order is stable.
        TreeSet<ResourceLocation> ordered = new TreeSet<>();
        ordered.add(PanelType.DEFAULT.defaultSkin);
        if (available != null) ordered.addAll(available.skins());
        ordered.removeAll(RETIRED);
        for (ResourceLocation skin : ordered) skins.add(StringTag.valueOf(skin.toString()));
        root.put("skins", skins);
        UltraMessage.toPlayer(player, root);
    }

    public static void apply(SetPanelSkinPacket packet, ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        if (!level.hasChunkAt(packet.pos())
                || !(level.getBlockEntity(packet.pos()) instanceof UltraPanelBlockEntity source)
                || !player.mayBuild() || !SableSpace.near(source, player)) return;
        ServerSkin available = PanelSkinsServerManager.MAP.get(PanelType.DEFAULT);
        // A null skin passes; otherwise a retired skin is refused, and any skin other than the
        // default must be listed by the skin server.
        if (packet.skin() != null && (RETIRED.contains(packet.skin())
                || !packet.skin().equals(PanelType.DEFAULT.defaultSkin)
                && (available == null || !available.skins().contains(packet.skin())))) return;
        // Breadth-first walk in which visited stops revisits; without applyToAll, only the
        // starting panel is painted.
        ArrayDeque<BlockPos> pending = new ArrayDeque<>();
        HashSet<BlockPos> visited = new HashSet<>();
        pending.add(packet.pos());
        while (!pending.isEmpty()) {
            BlockPos pos = pending.removeFirst();
            if (!visited.add(pos) || !level.hasChunkAt(pos)
            || !(level.getBlockEntity(pos) instanceof UltraPanelBlockEntity panel)) continue;
            panel.setSkin(packet.skin());
            // A packet without a tint resets it to 0xFFFFFFFF.
            panel.setSkinColor(packet.skinColor().orElse(0xFFFFFFFF));
            // Only loaded neighbours that are ultra panels are queued; the checks run again when
            // each one is dequeued.
            if (packet.applyToAll()) for (Direction facet : Direction.values())
                if (level.hasChunkAt(pos.relative(facet)) && level.getBlockEntity(pos.relative(facet)) instanceof UltraPanelBlockEntity)
            pending.add(pos.relative(facet));
        }
    }
}
