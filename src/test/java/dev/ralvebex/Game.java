/*
 * The static block runs the same load sequence as the example start, once per JVM, and each
 * instance then builds its own server, overworld and player. The client is joined lazily by
 * client(), and tick, look and close treat it as optional, so server-only tests never need a
 * display. The helpers place blocks, aim the player and use items through the server game mode,
 * mimicking a real click.
 */
package dev.ralvebex;

import com.cappe.dashpanelsextra.module.ExtraModules;

import dan200.computercraft.shared.ModRegistry;

import dev.ralvebex.client.UltraClient;

import java.util.UUID;

import moth.boxxed.panels.Dashpanels;
import moth.boxxed.panels.DashpanelsClient;

import net.identidade.dashpanels_expanded.ExpandedModules;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModLoader;

import xfacthd.framedblocks.FramedBlocks;

/**
 * Boots the mod once per test JVM as example/Start.java does, and gives each test a fresh in-memory
 * server with one level and one player. Close it (try-with-resources) to stop the server.
 */
public final class Game implements AutoCloseable {
    static {
        // Static, so registration runs once on first use of Game however many tests create one.
        ModLoader.markLoaded(ModLoader.STAND_IN_MODS);
        IEventBus bus = ModLoader.createModBus();
        Dashpanels.register(bus);
        ModRegistry.register(bus);
        FramedBlocks.register(bus);
        ExtraModules.register(bus);
        ExpandedModules.register(bus);
        new DashPanelsUltra(bus);
        DashpanelsClient.register();
        new UltraClient(bus);
        ModLoader.finishLoading();
    }

    /**
     * Field initialisers run in order: the server, then its overworld, then the player that needs
     * both.
     */
    public final MinecraftServer server = new MinecraftServer();
    public final ServerLevel level = server.overworld();
    public final ServerPlayer player = new ServerPlayer(server, level, UUID.randomUUID(), "Player");
    private Minecraft client;

    public Game() {
        // The player joins the player list only after all fields are set.
        server.getPlayerList().placeNewPlayer(player);
    }

    /** Joins the game client to this server's player (needs a display for the window). */
    public Minecraft client() {
        // Minecraft.getInstance is shared by every Game; each one joins it to its own player the
        // first time it is asked.
        if (client == null) {
            client = Minecraft.getInstance();
            client.joinServer(player);
        }
        return client;
    }

    /** Server ticks, each followed by a client tick once the client has joined. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tick();
            // The client ticks after the server, so it works from what the server did in that
            // tick.
            if (client != null) client.tick();
        }
    }

    public BlockPos place(Block block, BlockPos pos) {
        // Flag 3 notifies neighbours and sends the change to clients.
        level.setBlock(pos, block.defaultBlockState(), 3);
        return pos;
    }

    /** Puts the player's eyes at eye and turns them to look at target (the client player too, once joined). */
    public void look(Vec3 eye, Vec3 target) {
        Vec3 d = target.subtract(eye);
        // Yaw 0 faces +Z, hence atan2(-dx, dz): looking toward +X gives atan2(-1, 0) = -90°. Pitch
        // is negative upward, so a target 1 up and 1 across gives -45°.
        float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
        float pitch = (float) Math.toDegrees(-Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)));
        // Once joined, the client player is moved too, so client-side ray checks agree with the
        // server player.
        for (var p : client == null ? java.util.List.of(player) : java.util.List.of(player, client.player)) {
            // Feet are placed eye height below eye, so the eyes end exactly at the given point.
            p.setPos(eye.x, eye.y - p.getEyeHeight(), eye.z);
            p.setYRot(yaw);
            p.setXRot(pitch);
        }
    }

    /** The player holds stack in the main hand and uses it on face of the block at pos, at hit. */
    public InteractionResult use(ItemStack stack, BlockPos pos, Direction face, Vec3 hit) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // The final false is BlockHitResult's inside flag; the result is whatever the server game
        // mode returns for that click.
        return player.gameMode.useItemOn(player, level, stack, InteractionHand.MAIN_HAND, new BlockHitResult(hit, face, pos, false));
    }

    /** Looks at hit from 1.5 blocks off along face (a hair aside, so the look is never straight down), then uses stack there. */
    public InteractionResult useLooking(ItemStack stack, BlockPos pos, Direction face, Vec3 hit) {
        // For face UP and hit (0.5, 1, 0.5) the eye lands at (0.5, 2.51, 0.51); without the 0.01
        // offsets an upward face would give a look exactly straight down.
        look(hit.add(Vec3.atLowerCornerOf(face.getNormal()).scale(1.5)).add(0, 0.01, 0.01), hit);
        return use(stack, pos, face, hit);
    }

    /** The text of the last message shown to the player. */
    public String lastMessage() {
        // getLast throws when no message has been shown yet.
        return player.messages.getLast().getString();
    }

    @Override
    public void close() {
        // The client disconnects before the server stops; a Game that never joined a client only
        // stops the server.
        if (client != null) client.disconnect();
        server.stop();
    }
}
