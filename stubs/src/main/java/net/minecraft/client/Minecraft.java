// Stand-in for Minecraft's client: the singleton with the client level, player, screen, options, input handlers, window and the client tick.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import java.util.ArrayDeque;
import java.util.Queue;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public final Options options = new Options();
    public final Font font = new Font();
    public final MouseHandler mouseHandler = new MouseHandler(this);
    public final KeyboardHandler keyboardHandler = new KeyboardHandler(this);
    public final GameRenderer gameRenderer = new GameRenderer(this);
    public ClientLevel level;
    public LocalPlayer player;
    public MultiPlayerGameMode gameMode;
    public Screen screen;
    public HitResult hitResult;
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final SoundManager soundManager = new SoundManager();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private Window window;
    private ClientPacketListener connection;
    private boolean windowActive = true;
    private final Queue<Runnable> tasks = new ArrayDeque<>();

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** The game window, created on first use (needs a display, e.g. Xvfb). */
    public synchronized Window getWindow() {
        if (window == null) window = new Window();
        return window;
    }

    public boolean isWindowActive() {
        return windowActive;
    }

    /** Stand-in for the window focus callback. */
    public void setWindowActive(boolean active) {
        windowActive = active;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public Overlay getOverlay() {
        // Always null here, so no loading overlay ever holds back input, unlike the game, which
        // shows one while resources load.
        return null;
    }

    public Entity getCameraEntity() {
        // Always the player here; the game keeps a separate camera entity that can change, for
        // example when spectating another entity.
        return player;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public EntityModelSet getEntityModels() {
        return entityModels;
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }

    /**
     * Posts ScreenEvent.Opening for a new screen (a listener may swap or cancel it), then shows it: the mouse is
     * released, key mappings are released, and the screen runs init at the window's gui size. Null closes the
     * screen and grabs the mouse.
     */
    public void setScreen(Screen screen) {
        if (screen != null) {
            ScreenEvent.Opening event = NeoForge.EVENT_BUS.post(new ScreenEvent.Opening(screen));
            if (event.isCanceled()) return;
            screen = event.getNewScreen();
        }
        // The previous screen is replaced without its removed() call, and null stays null even
        // with no level or a dead player, where the game would open the title or death screen
        // instead.
        this.screen = screen;
        if (screen == null) {
            mouseHandler.grabMouse();
            return;
        }
        mouseHandler.releaseMouse();
        KeyMapping.releaseAll();
        screen.init(this, getWindow().getGuiScaledWidth(), getWindow().getGuiScaledHeight());
    }

    /** Queues a task for the start of the next tick. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /**
     * One client tick: the tasks queued before it, the crosshair pick, the screen's tick, queued use/attack
     * clicks (without a screen), the client level (game time, block entity tickers), sounds, the player sync
     * with the server, then ClientTickEvent.Post.
     */
    public void tick() {
        for (int queued = tasks.size(); queued > 0; queued--) tasks.poll().run();
        gameRenderer.pick(1.0F);
        if (screen != null) screen.tick();
        while (options.keyUse.consumeClick()) if (screen == null) startUseItem();
        while (options.keyAttack.consumeClick()) if (screen == null) startAttack();
        if (level != null) level.tick();
        soundManager.tick();
        syncPlayer();
        // Only the Post event is posted; the game also posts ClientTickEvent.Pre when the tick
        // starts.
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    private void startUseItem() {
        // Only block hits with the main hand are used here; the game also tries the off hand,
        // entity hits and using the item in the air, and swings the arm.
        if (gameMode != null && hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK)
            gameMode.useItemOn(player, InteractionHand.MAIN_HAND, hit);
    }

    private void startAttack() {
        // Only block hits start destroying here; the entity attacks, misses and arm swing of the
        // game's startAttack are left out.
        if (gameMode != null && hitResult instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK)
            gameMode.startDestroyBlock(hit.getBlockPos(), hit.getDirection());
    }

    /**
     * Stand-in for logging in to the in-memory server: a LocalPlayer with the server player's UUID, name, position
     * and view in a ClientLevel of the same dimension, a connection and a game mode. From then on the server level's
     * block changes and block entity update tags reach the client level (ServerLevel.mirror). Blocks placed before
     * the join are not copied.
     */
    public void joinServer(ServerPlayer serverPlayer) {
        level = new ClientLevel(serverPlayer.level().dimension());
        player = new LocalPlayer(level, serverPlayer.getUUID(), serverPlayer.getName().getString());
        player.setPos(serverPlayer.position().x, serverPlayer.position().y, serverPlayer.position().z);
        player.setYRot(serverPlayer.getYRot());
        player.setXRot(serverPlayer.getXRot());
        player.getInventory().selected = serverPlayer.getInventory().selected;
        level.players().add(player);
        connection = new ClientPacketListener();
        gameMode = new MultiPlayerGameMode(this);
        hitResult = null;
        ServerLevel.mirror = this::mirror;
        syncPlayer();
    }

    /** Stand-in for leaving the server: the screen closes, queued tasks are dropped, and the client level and player go away. */
    public void disconnect() {
        screen = null;
        tasks.clear();
        level = null;
        player = null;
        gameMode = null;
        connection = null;
        hitResult = null;
        ServerLevel.mirror = null;
    }

    /** As the game's packets do: movement and the selected slot go to the server; abilities and inventory come back. */
    private void syncPlayer() {
        var server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer serverPlayer = server == null || player == null ? null : server.getPlayerList().getPlayer(player.getUUID());
        if (serverPlayer == null) return;
        serverPlayer.setPos(player.position().x, player.position().y, player.position().z);
        serverPlayer.setYRot(player.getYRot());
        serverPlayer.setXRot(player.getXRot());
        serverPlayer.setShiftKeyDown(player.isShiftKeyDown());
        serverPlayer.getInventory().selected = player.getInventory().selected;
        player.getAbilities().instabuild = serverPlayer.getAbilities().instabuild;
        player.getAbilities().mayBuild = serverPlayer.getAbilities().mayBuild;
        for (int slot = 0; slot < serverPlayer.getInventory().getContainerSize(); slot++) {
            ItemStack held = serverPlayer.getInventory().getItem(slot), client = player.getInventory().getItem(slot);
            if (held.getCount() != client.getCount() || !ItemStack.isSameItemSameComponents(held, client))
                player.getInventory().setItem(slot, held.copy());
        }
    }

    private void mirror(ServerLevel from, BlockPos pos, BlockState state, BlockEntity serverEntity) {
        ClientLevel client = level;
        if (client == null || !client.dimension().equals(from.dimension())) return;
        client.setBlock(pos, state, 0);
        BlockEntity entity = client.getBlockEntity(pos);
        if (serverEntity != null && entity != null && entity.getType() == serverEntity.getType())
            entity.handleUpdateTag(serverEntity.getUpdateTag(from.registryAccess()), client.registryAccess());
    }
}
