/*
 * Runs a disk-driven monitor computer whose loaded disk Mode selects between a computer session, a
 * radar display fed through CreateRadarComputer, and three games: snake, a shield game in TETRIS
 * mode, and a maze. Players use clicks and diskette items to open the drive, swap disks and power
 * the module on, and keyboard() routes their input events by mode. Each state change goes through
 * changed(), which bumps frameRevision and clears lastFrame. On the next server tick, frame() is
 * rebuilt and sent to players tracking the chunk, and acceptFrame() applies it there. The same
 * frame tag, plus the snake direction and radar positions, forms the saved state that readState()
 * reads back.
 */
package dev.ralvebex.module;

import dev.ralvebex.compat.CreateRadarComputer;
import dev.ralvebex.compat.cc.MonitorComputers;
import dev.ralvebex.network.UltraMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import moth.boxxed.panels.util.PolyVoxel;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

public final class DiskComputerModule extends MonitorModule {
    /**
     * The snake board is GRID_W by GRID_H, 24 by 16 = 384 cells, and a cell index is x + y *
     * GRID_W, so cell 200 is x 8, y 8.
     */
    public static final int GRID_W = 24;
    public static final int GRID_H = 16;

    /**
     * The ordinal is what frame() writes as disk_mode, so reordering constants changes how saved
     * and sent frames decode; NONE means an empty drive.
     */
    public enum Mode {
        NONE, CC, RADAR, SNAKE, TETRIS, MAZE
    }

    private Mode mode = Mode.NONE;
    private final MazeGame maze = new MazeGame();
    private final ShieldGame shield = new ShieldGame();
    private boolean driveOpen;
    private boolean powered;
    /**
     * Games start paused, and they pause again on load, on keyboard timeout and on game over.
     */
    private boolean paused = true;
    private boolean gameOver;
    private boolean won;
    /**
     * The snake heading is 0 right, 1 down, 2 left or 3 up, matching the key switch in keyboard()
     * and the offsets in step().
     */
    private int direction;
    /**
     * Holds the turn chosen since the last step; step() copies it into direction, and turnQueued
     * limits this to one accepted turn per step.
     */
    private int pendingDirection;
    /**
     * Cell index of the food, or -1 when there is none because the board is full.
     */
    private int food = -1;
    private int score;
    /**
     * Radar range, kept within 32..8192 and halved or doubled by zoom.
     */
    private int range = 256;
    private boolean turnQueued;
    private long lastStep;
    private long keyboardUntil;
    /**
     * Game time of the last radar sample; Long.MIN_VALUE forces a sample on the next tick.
     */
    private long lastRadar;
    /**
     * Snake body as cell indices with the head first; step() adds at the front and drops from the
     * back.
     */
    private final ArrayList<Integer> snake = new ArrayList<>();
    /**
     * Radar contacts as a flat int array; acceptFrame keeps only even lengths and sizes contactIds
     * to half the length, one id per pair.
     */
    private int[] contacts = new int[0];
    private String[] contactIds = new String[0];
    private String selectedContact = "";
    private boolean radarSelectionPending;
    /**
     * The requested id and radarOperator wait here until the next server tick passes them to
     * CreateRadarComputer.select.
     */
    private String requestedContact = "";
    private UUID radarOperator;
    public Object radarControlCache;
    private BlockPos radar;
    private BlockPos radarSource;
    private boolean radarSeen;
    private boolean radarRunning;
    private float radarAngle;
    private float radarFov = 90.0F;
    private float radarSpeed;
    private float previousRadarAngle;
    private long radarTime;
    /**
     * Ticks between the two latest radar frames, 1..20, or 0 when they were too far apart to
     * interpolate.
     */
    private long radarSpan = 10L;
    /**
     * Status key shown by the screen; radarFrame empties it while a radar is running.
     */
    private String status = "insert_disk";
    /**
     * Last sent frame; null means the state changed and tick() must send a new one.
     */
    private CompoundTag lastFrame;
    private long frameRevision;
    public Object canvasCache;

    public MazeGame maze() { return maze; }
    public ShieldGame shield() { return shield; }
    /**
     * An index out of range gives an empty id instead of throwing.
     */
    public String contactId(int index) { return index >= 0 && index < contactIds.length ? contactIds[index] : ""; }
    public String selectedContact() { return selectedContact; }
    public UUID radarOperator() { return radarOperator; }
    public void selectContact(String id) { selectContact(id, null); }
    /**
     * Accepts only an empty id, which clears the selection, or one of the current contactIds, up
     * to 128 chars. The choice is applied on the next tick, not here.
     */
    public void selectContact(String id, UUID operator) {
        if (id == null || id.length() > 128 || !id.isEmpty() && !java.util.Arrays.asList(contactIds).contains(id)) return;
        requestedContact = id;
        radarOperator = operator;
        radarSelectionPending = true;
    }
    /**
     * Stores the selection reported back. A null or oversized id becomes empty, and an unchanged
     * id does not bump the revision.
     */
    public void radarSelected(String id) {
        if (id == null || id.length() > 128) id = "";
        if (!selectedContact.equals(id)) { selectedContact = id; changed(false); }
    }
    /**
     * Unlike linkRadar, this only moves the stored position, without releasing, reconnecting or
     * clearing radar state.
     */
    public void migrateRadarLink(BlockPos pos) {
        if (!pos.equals(radar)) { radar = pos.immutable(); changed(true); }
    }
    /**
     * Lists of more than 128 ids are ignored. The array is cloned, so later changes by the caller
     * don't reach this module.
     */
    public void radarIds(String[] ids) {
        if (ids.length > 128) return;
        if (!java.util.Arrays.equals(contactIds, ids)) { contactIds = ids.clone(); changed(false); }
    }

    public DiskComputerModule(int x, int y) { super(UltraModules.Kind.MONITOR_COMPUTER, x, y); }
    public Mode mode() { return mode; }
    public boolean driveOpen() { return driveOpen; }
    public boolean powered() { return powered; }
    public boolean ccActive() { return powered && mode == Mode.CC; }
    /**
     * Read-only view, so callers can't change the body.
     */
    public List<Integer> snake() { return Collections.unmodifiableList(snake); }
    public int food() { return food; }
    public int score() { return score; }
    public boolean paused() { return paused; }
    public boolean gameOver() { return gameOver; }
    public boolean won() { return won; }
    public int[] contacts() { return contacts; }
    public int range() { return range; }
    public String status() { return status; }
    public long frameRevision() { return frameRevision; }
    public BlockPos radar() { return radar; }
    public BlockPos radarSource() { return radarSource; }
    public boolean radarSeen() { return radarSeen; }
    public boolean radarRunning() { return radarRunning; }
    public float radarAngle() { return radarAngle; }
    public float radarFov() { return radarFov; }

    /**
     * Interpolates the sweep between radar frames for rendering. The fraction is the share of a
     * 10-tick window elapsed since radarTime: 5 ticks with partialTick 0 gives 0.5 of the
     * RadarSweep.delta step added to previousRadarAngle. A stopped radar, or a module with no
     * level, shows radarAngle as it is.
     */
    public float renderRadarAngle(float partialTick) {
        if (!radarRunning || parentBlockEntity == null || parentBlockEntity.getLevel() == null) return radarAngle;
        float fraction = (float) java.lang.Math.clamp((parentBlockEntity.getLevel().getGameTime() + partialTick - radarTime) / 10.0, 0.0, 1.0);
        return RadarSweep.angle(previousRadarAngle + RadarSweep.delta(previousRadarAngle, radarAngle, radarSpeed, radarSpan) * fraction);
    }

    public static boolean hasRadar() { return ModList.get().isLoaded("create_radar"); }

    /**
     * Every state change goes through here, and the revision bump plus the null lastFrame make the
     * next tick send a fresh frame. Structural changes, such as to the drive, disk or radar link,
     * also call reconstructItems and blockChanged.
     */
    private void changed(boolean structural) {
        frameRevision++;
        this.lastFrame = null;
        if (this.parentBlockEntity == null) return;
        this.parentBlockEntity.setChanged();
        if (structural) {
            this.parentBlockEntity.reconstructItems();
            this.parentBlockEntity.blockChanged();
        }
    }

    /**
     * Closes the computer runtime when ComputerCraft is loaded and a runtime exists, then calls
     * configureComputer with false. It is used before a disk is ejected or inserted.
     */
    private void stopComputer() {
        if (hasComputerCraft() && computerRuntime != null) MonitorComputers.close(this);
        configureComputer(computerId(), false, label());
    }

    /**
     * Release runs while radar still holds the previous link, and connect runs once it holds pos.
     * In between, all sampled radar data is cleared, and lastRadar is reset so the next tick
     * samples at once.
     */
    public void linkRadar(BlockPos pos) {
        if (parentBlockEntity != null && parentBlockEntity.getLevel() instanceof ServerLevel server && hasRadar()) CreateRadarComputer.release(this, server);
        radarControlCache = null; radarSelectionPending = false; radarSeen = false; radarRunning = false; radarSource = null; radarSpeed = 0;
        contacts = new int[0]; contactIds = new String[0]; selectedContact = ""; status = "radar_link";
        radar = pos.immutable(); lastRadar = Long.MIN_VALUE; changed(true);
        if (parentBlockEntity != null && parentBlockEntity.getLevel() instanceof ServerLevel server && hasRadar()) CreateRadarComputer.connect(this, server);
    }

    /**
     * Clears the link and selection. In radar mode with power on, the next sample finds radar null
     * and sets status radar_link through radarHold.
     */
    public void unlinkRadar() {
        if (parentBlockEntity != null && parentBlockEntity.getLevel() instanceof ServerLevel server && hasRadar()) CreateRadarComputer.release(this, server);
        radar = null; radarControlCache = null; requestedContact = ""; selectedContact = ""; radarSelectionPending = false; radarRunning = false; radarSpeed = 0; changed(true);
    }

    @Override
    public void onRemove(Player player) {
        // Only the server side releases the radar, and the cast to ServerLevel relies on the
        // client-side check before it.
        if (!player.level().isClientSide && hasRadar()) CreateRadarComputer.release(this, (ServerLevel) player.level());
        super.onRemove(player);
    }

    @Override
    public InteractionResult onUse(Level level, Player player) {
        // The client only reports success; all changes happen on the server and reach clients as
        // frames.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        // Needs a server player who may build; anyone else gets FAIL.
        if (!(player instanceof ServerPlayer serverPlayer) || !player.mayBuild()) return InteractionResult.FAIL;
        // Sneak-use toggles the drive door. This is structural because getVoxelShape depends on
        // driveOpen.
        if (player.isShiftKeyDown()) {
            driveOpen = !driveOpen;
            ModuleSounds.play(this, SoundEvents.IRON_TRAPDOOR_CLOSE, 0.16F, driveOpen ? 1.32F : 1.15F);
            changed(true);
            return InteractionResult.SUCCESS;
        }
        // With the door open and a disk inside, use ejects the disk. The computer stops, mode goes
        // to NONE, game and radar state are cleared, and the disk goes to the inventory, or is
        // dropped when that is full. Power stays on.
        if (driveOpen && mode != Mode.NONE) {
            var disk = DisketteItems.stack(mode);
            stopComputer();
            mode = Mode.NONE;
            radarRunning = false; radarSpeed = 0;
            snake.clear();
            contacts = new int[0]; contactIds = new String[0]; selectedContact = "";
            paused = true;
            status = "insert_disk";
            if (!player.getInventory().add(disk)) player.drop(disk, false);
            ModuleSounds.play(this, SoundEvents.STONE_BUTTON_CLICK_OFF, 0.22F, 1.45F);
            changed(true);
            return InteractionResult.SUCCESS;
        }
        // Otherwise, use powers the module on, and the beep plays only on the off-to-on change.
        if (!powered) ModuleSounds.play(this, SoundEvents.NOTE_BLOCK_BIT.value(), 0.14F, 1.35F);
        powered = true;
        if (mode == Mode.CC) if (hasComputerCraft()) MonitorComputers.open(this, serverPlayer); else player.displayClientMessage(net.minecraft.network.chat.Component.translatable("message.dashpanels_ultra.install_cc"), false);
        // Each game is started or restarted on power-on if it has not begun or has ended; the maze
        // then waits paused for input.
        if (mode == Mode.SNAKE && (gameOver || snake.isEmpty())) resetGame();
        if (mode == Mode.TETRIS && !shield.initialized()) shield.reset();
        if (mode == Mode.MAZE && (!maze.initialized() || maze.won())) { resetMaze(); paused = true; }
        changed(true);
        return InteractionResult.SUCCESS;
    }

    /**
     * Loads a diskette. Sneaking falls back to onUse, and items that are not diskettes pass to the
     * block. The server takes the disk only when the drive is open and empty.
     */
    public net.minecraft.world.ItemInteractionResult onItemUse(ItemStack stack, Level level, Player player) {
        if (player.isShiftKeyDown()) { onUse(level, player); return net.minecraft.world.ItemInteractionResult.SUCCESS; }
        var loaded = DisketteItems.mode(stack);
        if (loaded == Mode.NONE) return net.minecraft.world.ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        if (level.isClientSide) return net.minecraft.world.ItemInteractionResult.SUCCESS;
        if (!player.mayBuild()) return net.minecraft.world.ItemInteractionResult.SUCCESS;
        if (!driveOpen) {
            player.displayClientMessage(net.minecraft.network.chat.Component.translatable("message.dashpanels_ultra.open_drive"), true);
            return net.minecraft.world.ItemInteractionResult.SUCCESS;
        }
        if (mode != Mode.NONE) {
            player.displayClientMessage(net.minecraft.network.chat.Component.translatable("message.dashpanels_ultra.drive_full"), true);
            return net.minecraft.world.ItemInteractionResult.SUCCESS;
        }
        stopComputer();
        // Loading a disk resets radar timing and game flags, powers the module on and closes the
        // door in one step.
        mode = loaded; radarRunning = false; radarSpeed = 0; lastRadar = Long.MIN_VALUE; powered = true; driveOpen = false; paused = true; gameOver = false; won = false;
        contacts = new int[0]; contactIds = new String[0]; selectedContact = "";
        // Players in creative mode keep their disk.
        if (!player.getAbilities().instabuild) stack.shrink(1);
        ModuleSounds.play(this, SoundEvents.STONE_BUTTON_CLICK_ON, 0.24F, 1.24F);
        if (mode == Mode.SNAKE) resetGame();
        if (mode == Mode.TETRIS) shield.reset();
        if (mode == Mode.MAZE) resetMaze();
        if (mode == Mode.CC && hasComputerCraft()) MonitorComputers.keyboardComputer(this, (ServerLevel) level);
        changed(true);
        return net.minecraft.world.ItemInteractionResult.SUCCESS;
    }

    public void keyboard(net.minecraft.nbt.ListTag events, long time) { keyboard(events, time, null); }
    /**
     * Handles a batch of input events from a client. Events flagged mouse go to pointer(), and key
     * events use GLFW action codes, where 1 is a press. In radar mode, a given operator is
     * recorded for later contact selection.
     */
    public void keyboard(net.minecraft.nbt.ListTag events, long time, UUID operator) {
        if (!powered) return;
        if (operator != null && mode == Mode.RADAR) radarOperator = operator;
        // Running games pause once keyboard input stops arriving for this long.
        keyboardUntil = time + 16L;
        for (var value : events) {
            var event = (CompoundTag) value;
            if (event.getBoolean("mouse")) { pointer(event, time, operator); continue; }
            if (!event.contains("key")) continue;
            int action = event.getInt("action"), key = event.getInt("key");
            // In the maze, R starts a new maze and Enter, Space or P toggles pause unless the maze
            // is won. Movement keys pass every action to maze.key, so it sees releases as well as
            // presses, and a press on one also unpauses.
            if (mode == Mode.MAZE) {
                if (action == 1 && key == GLFW.GLFW_KEY_R) { resetMaze(); paused = false; ComputerGameAudio.play(this, ComputerGameAudio.Cue.START); changed(false); }
                else if (action == 1 && (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_SPACE || key == GLFW.GLFW_KEY_P) && !maze.won()) { paused = !paused; maze.release(); changed(false); }
                else if (MazeGame.movementKey(key)) { if (action == 1 && paused && !maze.won()) { paused = false; ComputerGameAudio.play(this, ComputerGameAudio.Cue.START); changed(false); } maze.key(key, action); }
                continue;
            }
            // In the shield game, only restart and pause come from keys; aiming comes from pointer
            // events.
            if (mode == Mode.TETRIS) {
                if (action == 1 && key == GLFW.GLFW_KEY_R) { shield.reset(); paused = false; gameOver = false; ComputerGameAudio.play(this, ComputerGameAudio.Cue.START); changed(false); }
                else if (action == 1 && (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_P) && !shield.over()) { paused = !paused; shield.release(); ComputerGameAudio.play(this, ComputerGameAudio.Cue.PAUSE); changed(false); }
                continue;
            }
            // Snake and radar react only to presses.
            if (action != 1) continue;
            if (mode == Mode.SNAKE) {
                // This reads as R, or Enter while the game is over. Otherwise Enter falls
                // through to the pause toggle below.
                if (key == GLFW.GLFW_KEY_R || key == GLFW.GLFW_KEY_ENTER && gameOver) { resetGame(); paused = false; ComputerGameAudio.play(this, ComputerGameAudio.Cue.START); continue; }
                if (key == GLFW.GLFW_KEY_SPACE || key == GLFW.GLFW_KEY_ENTER) { paused = !paused; ComputerGameAudio.play(this, ComputerGameAudio.Cue.PAUSE); changed(false); continue; }
                int next = switch (key) {
                    case GLFW.GLFW_KEY_D, GLFW.GLFW_KEY_RIGHT -> 0;
                    case GLFW.GLFW_KEY_S, GLFW.GLFW_KEY_DOWN -> 1;
                    case GLFW.GLFW_KEY_A, GLFW.GLFW_KEY_LEFT -> 2;
                    case GLFW.GLFW_KEY_W, GLFW.GLFW_KEY_UP -> 3;
                    default -> -1;
                };
                // A turn is accepted when no other turn waits for this step and it doesn't reverse
                // the heading. While heading right (0), pressing left gives (2 + 2) % 4 = 0, so it
                // is dropped. A valid turn also unpauses a paused game that isn't over.
                if (next >= 0 && !turnQueued && (next + 2) % 4 != direction) { pendingDirection = next; turnQueued = true; if (paused && !gameOver) paused = false; changed(false); }
            } else if (mode == Mode.RADAR && (key == GLFW.GLFW_KEY_MINUS || key == GLFW.GLFW_KEY_KP_SUBTRACT || key == GLFW.GLFW_KEY_EQUAL || key == GLFW.GLFW_KEY_KP_ADD)) {
                // Plus keys zoom in by halving range, and minus keys zoom out by doubling it. The
                // math runs in long and is clamped, so 8192 doubled stays 8192 and 32 halved stays
                // 32. Resetting lastRadar makes the next tick sample at the new range.
                range = java.lang.Math.clamp(key == GLFW.GLFW_KEY_EQUAL || key == GLFW.GLFW_KEY_KP_ADD ? range / 2L : range * 2L, 32, 8192);
                lastRadar = Long.MIN_VALUE; changed(false);
            }
        }
    }

    /**
     * Scroll zoom: positive ticks zoom in and negative ticks zoom out, one step per call whatever
     * the magnitude.
     */
    public void radarZoom(int ticks) {
        if (mode != Mode.RADAR || ticks == 0) return;
        range = java.lang.Math.clamp(ticks > 0 ? range / 2L : range * 2L, 32, 8192);
        lastRadar = Long.MIN_VALUE;
        changed(false);
    }

    /**
     * Ends keyboard focus. A keyboardUntil of 0 means any later tick also sees the timeout, held
     * keys are released, and a running game pauses.
     */
    public void releaseKeyboard() { keyboardUntil = 0L; shield.release(); maze.release(); if ((mode == Mode.SNAKE || mode == Mode.TETRIS || mode == Mode.MAZE) && !paused) { paused = true; changed(false); } }

    private void resetMaze() {
        // Needs a parent block entity with a level, since the seed comes from that level's random.
        long seed = parentBlockEntity.getLevel().random.nextLong();
        // Never regenerate the same maze twice in a row.
        if (maze.initialized() && seed == maze.seed()) seed ^= 0x9E3779B97F4A7C15L;
        maze.reset(seed); gameOver = false; won = false;
    }

    /**
     * Cells 200, 199 and 198 put the head at x 8, y 8 with the body to its left, heading right,
     * and the game then waits paused for input.
     */
    private void resetGame() {
        snake.clear();
        snake.add(200); snake.add(199); snake.add(198);
        pendingDirection = direction = 0; turnQueued = false; score = 0; gameOver = false; won = false; paused = true;
        newFood();
        changed(false);
    }

    /**
     * Places food on a random free cell by picking the n-th free cell for a random n below the
     * count of free cells; n = 0 gives the first free cell in index order. Without a parent, the
     * first free cell is used. A full board ends the game as a win with no food.
     */
    private void newFood() {
        var occupied = new java.util.BitSet(GRID_W * GRID_H);
        for (int cell : snake) occupied.set(cell);
        int empty = GRID_W * GRID_H - snake.size();
        if (empty <= 0) { food = -1; gameOver = true; won = true; return; }
        int picked = parentBlockEntity == null ? 0 : parentBlockEntity.getLevel().random.nextInt(empty);
        // Because of the && short circuit, picked counts down only on free cells.
        for (int cell = 0; cell < GRID_W * GRID_H; cell++)
            if (!occupied.get(cell) && picked-- == 0) { food = cell; return; }
    }

    /**
     * Moves the snake one cell along pendingDirection. Bounds are checked on x and y, not on next,
     * because x = -1 on row 8 would give next 191, a cell that looks valid on row 7.
     */
    private void step() {
        direction = pendingDirection; turnQueued = false;
        int head = snake.getFirst(), x = head % GRID_W, y = head / GRID_W;
        x += direction == 0 ? 1 : direction == 2 ? -1 : 0;
        y += direction == 1 ? 1 : direction == 3 ? -1 : 0;
        int next = x + y * GRID_W;
        boolean growing = next == food;
        // Unless the snake is growing, the tail cell is left out of the check, since it moves away
        // this step; so the snake may follow its own tail.
        if (x < 0 || x >= GRID_W || y < 0 || y >= GRID_H || snake.subList(0, snake.size() - (growing ? 0 : 1)).contains(next)) {
            gameOver = true; paused = true; ComputerGameAudio.play(this, ComputerGameAudio.Cue.LOSE); changed(false);
            return;
        }
        snake.addFirst(next);
        if (growing) { score++; newFood(); ComputerGameAudio.play(this, ComputerGameAudio.Cue.EAT); }
        else snake.removeLast();
        changed(false);
    }

    /**
     * Pointer coordinates must be finite and within 0..159 by 0..119, or the event is ignored. In
     * radar mode, a left press on a target selects it and a right press clears the selection.
     */
    private void pointer(CompoundTag event, long now, UUID operator) {
        double x = event.getDouble("x"), y = event.getDouble("y");
        if (!Double.isFinite(x) || !Double.isFinite(y) || x < 0 || x > 159 || y < 0 || y > 119) return;
        if (mode == Mode.TETRIS) {
            boolean changed = shield.aim(x, y);
            if (event.getInt("button") == 0 && event.getInt("action") == 1) {
                // A click after a game over restarts the game and re-aims, and the same click then
                // unpauses.
                if (shield.over()) { shield.reset(); gameOver = false; shield.aim(x, y); }
                if (paused) { paused = false; shield.release(); ComputerGameAudio.play(this, ComputerGameAudio.Cue.START); changed = true; }
            }
            if (changed) changed(false);
        } else if (mode == Mode.RADAR && event.contains("target") && event.getInt("action") == 1 && (event.getInt("button") == 0 || event.getInt("button") == 1)) selectContact(event.getInt("button") == 1 ? "" : event.getString("target"), operator);
    }

    /**
     * Compares counts taken before a shield tick. A lost life plays LOSE if the game ended, or
     * DROP if not; otherwise a rise in blocked plays CLEAR.
     */
    private void shieldAudio(int blockedBefore, int livesBefore) {
        if (shield.lives() < livesBefore) ComputerGameAudio.play(this, shield.over() ? ComputerGameAudio.Cue.LOSE : ComputerGameAudio.Cue.DROP);
        else if (shield.blocked() > blockedBefore) ComputerGameAudio.play(this, ComputerGameAudio.Cue.CLEAR);
    }

    /**
     * This overload ignores source and only holds the display with message.
     */
    public void radarFrame(int[] source, String message) { radarHold(message); }

    /**
     * Stops the sweep and shows message. When the sweep has already stopped with the same message,
     * nothing changes, so repeated samples don't bump the revision.
     */
    public void radarHold(String message) {
        if (radarRunning || !status.equals(message)) { radarRunning = false; radarSpeed = 0; previousRadarAngle = radarAngle; status = message; changed(false); }
    }

    /**
     * Applies a live radar sample and rejects more than 256 contact ints. A nonzero speed always
     * counts as a change, so a turning sweep sends one frame per sample.
     */
    public void radarFrame(int[] newContacts, float newAngle, float newFov, float speed, long time, BlockPos controller) {
        if (newContacts.length > 256) return;
        newAngle = RadarSweep.angle(newAngle);
        newFov = RadarSweep.fov(newFov);
        boolean changed = !radarSeen || !radarRunning || !Arrays.equals(contacts, newContacts) || radarAngle != newAngle || radarFov != newFov || radarSpeed != speed || !status.isEmpty() || !java.util.Objects.equals(radarSource, controller) || speed != 0;
        long elapsed = time - radarTime;
        // Frames 1..20 ticks apart keep the old angle as the interpolation start. Samples at 100
        // and 110 give a span of 10, while a gap of 30 gives 0 and the sweep jumps straight to
        // newAngle.
        radarSpan = radarSeen && elapsed > 0 && elapsed <= 20 ? elapsed : 0;
        previousRadarAngle = radarSpan > 0 ? radarAngle : newAngle; radarSeen = true; radarRunning = true; radarAngle = newAngle; radarFov = newFov; radarSpeed = speed; radarTime = time; radarSource = controller.immutable(); contacts = newContacts; status = "";
        if (changed) this.changed(false);
    }

    /**
     * Runs only on the server, in this order: pending radar selection, status, computer tick,
     * radar sample, game steps. The frame is sent last, so it carries every change made this tick.
     */
    @Override
    public void tick(Level level, BlockPos pos, BlockState state) {
        if (level.isClientSide) return;
        if (radarSelectionPending) { radarSelectionPending = false; if (mode == Mode.RADAR && hasRadar()) CreateRadarComputer.select(this, (ServerLevel) level, requestedContact, radarOperator); }
        long now = level.getGameTime();
        // Derives status from the disk and the installed mods. Radar mode is skipped because its
        // frames set status themselves.
        String byState = mode == Mode.NONE ? "insert_disk" : mode == Mode.CC && !hasComputerCraft() ? "install_cc" : mode == Mode.RADAR && !hasRadar() ? "install_radar" : "";
        if (!byState.equals(status) && mode != Mode.RADAR) { status = byState; changed(false); }
        if (ccActive() && hasComputerCraft()) super.tick(level, pos, state);
        // Samples every 10 ticks. The explicit Long.MIN_VALUE test is needed because now -
        // Long.MIN_VALUE overflows to a negative number.
        if (mode == Mode.RADAR && powered && (lastRadar == Long.MIN_VALUE || now - lastRadar >= 10)) {
            lastRadar = now;
            if (!hasRadar()) radarFrame(new int[0], "install_radar");
            else if (radar == null) radarFrame(new int[0], "radar_link");
            else CreateRadarComputer.sample(this, (ServerLevel) level);
        }
        if (mode == Mode.SNAKE && powered) {
            if (snake.isEmpty()) resetGame();
            // The keyboardUntil timeout pauses a running game before it can step.
            if (!paused && now >= keyboardUntil) { paused = true; changed(false); }
            // The snake moves one cell every 4 game ticks.
            if (!paused && !gameOver && now - lastStep >= 4) { lastStep = now; step(); }
        }
        if (mode == Mode.TETRIS && powered) {
            if (!shield.initialized()) { shield.reset(); paused = true; changed(false); }
            if (!paused && now >= keyboardUntil) { paused = true; shield.release(); changed(false); }
            int blockedBefore = shield.blocked(), livesBefore = shield.lives();
            // Counts are read before shield.tick so that shieldAudio can tell what changed.
            if (!paused && shield.tick(now)) { gameOver = shield.over(); if (gameOver) paused = true; shieldAudio(blockedBefore, livesBefore); changed(false); }
        }
        if (mode == Mode.MAZE && powered) {
            if (!maze.initialized()) { resetMaze(); paused = true; changed(false); }
            if (!paused && now >= keyboardUntil) { paused = true; maze.release(); changed(false); }
            // A maze move plays TURN, and reaching the goal plays CLEAR and pauses.
            if (!paused && maze.tick(now)) {
                won = maze.won();
                if (won) { paused = true; maze.release(); ComputerGameAudio.play(this, ComputerGameAudio.Cue.CLEAR); }
                else ComputerGameAudio.play(this, ComputerGameAudio.Cue.TURN);
                changed(false);
            }
        }
        // lastFrame is null only after changed(), so one packet per tick carries all changes since
        // the last one. The op, position, name and id go only on the packet copy, not on
        // lastFrame.
        if (lastFrame == null) {
            var current = frame();
            if (!current.equals(lastFrame)) {
                lastFrame = current.copy();
                var packet = current.copy();
                packet.putString("op", "disk_computer_state"); packet.putLong("pos", pos.asLong());
                packet.putString("name", getName()); packet.putUUID("id", id());
                PacketDistributor.sendToPlayersTrackingChunk((ServerLevel) level, new ChunkPos(pos), new UltraMessage(packet));
            }
        }
    }

    /**
     * Builds the state shared by sync packets and saves. The maze is sent as seed, position and
     * move count, which the receiver rebuilds through maze.restore. The shield game writes its own
     * entries, and only in TETRIS mode.
     */
    private CompoundTag frame() {
        var tag = new CompoundTag();
        tag.putInt("disk_mode", mode.ordinal());
        tag.putBoolean("disk_open", driveOpen); tag.putBoolean("disk_power", powered);
        tag.putBoolean("game_paused", paused); tag.putBoolean("game_over", gameOver); tag.putBoolean("game_won", won);
        tag.putInt("game_food", food); tag.putInt("game_score", score);
        tag.putInt("radar_range", range); tag.putString("disk_status", status);
        tag.putIntArray("game_snake", snake.stream().mapToInt(Integer::intValue).toArray());
        tag.putIntArray("radar_contacts", contacts);
        var ids = new net.minecraft.nbt.ListTag();
        for (var id : contactIds) ids.add(net.minecraft.nbt.StringTag.valueOf(id));
        tag.put("radar_contact_ids", ids); tag.putString("radar_selected", selectedContact);
        tag.putBoolean("radar_seen", radarSeen); tag.putBoolean("radar_running", radarRunning);
        tag.putFloat("radar_angle", radarAngle); tag.putFloat("radar_fov", radarFov); tag.putFloat("radar_speed", radarSpeed); tag.putLong("radar_time", radarTime);
        if (mode == Mode.TETRIS) shield.write(tag);
        if (mode == Mode.MAZE && maze.initialized()) { tag.putLong("maze_seed", maze.seed()); tag.putInt("maze_x", maze.x()); tag.putInt("maze_y", maze.y()); tag.putInt("maze_steps", maze.moves()); }
        return tag;
    }

    /**
     * Applies a tag produced by frame(), on clients and on load. Each value is clamped or checked
     * first, so a malformed tag can't select an out-of-range mode, cell or array size.
     */
    public void acceptFrame(CompoundTag tag) {
        float nextRadarAngle = RadarSweep.angle(tag.getFloat("radar_angle"));
        long elapsed = tag.getLong("radar_time") - radarTime;
        // Uses the same span rule as radarFrame, and a stopped radar then sets previousRadarAngle
        // to radarAngle so nothing interpolates.
        radarSpan = radarSeen && elapsed > 0 && elapsed <= 20 ? elapsed : 0;
        previousRadarAngle = radarSpan > 0 ? radarAngle : nextRadarAngle;
        radarSeen = tag.getBoolean("radar_seen"); radarRunning = tag.getBoolean("radar_running"); radarAngle = nextRadarAngle; radarFov = tag.contains("radar_fov") ? RadarSweep.fov(tag.getFloat("radar_fov")) : 90; radarSpeed = tag.getFloat("radar_speed"); if (!Float.isFinite(radarSpeed)) radarSpeed = 0; radarTime = tag.getLong("radar_time"); if (!radarRunning) previousRadarAngle = radarAngle;
        // A disk_mode of 9, for example, clamps to 5, which is MAZE.
        mode = Mode.values()[java.lang.Math.clamp(tag.getInt("disk_mode"), 0, Mode.values().length - 1)];
        driveOpen = tag.getBoolean("disk_open"); powered = tag.getBoolean("disk_power");
        paused = tag.getBoolean("game_paused"); gameOver = tag.getBoolean("game_over"); won = tag.getBoolean("game_won");
        food = java.lang.Math.clamp(tag.getInt("game_food"), -1, GRID_W * GRID_H - 1);
        score = java.lang.Math.clamp(tag.getInt("game_score"), 0, GRID_W * GRID_H);
        range = java.lang.Math.clamp(tag.getInt("radar_range"), 32, 8192); status = tag.getString("disk_status");
        snake.clear(); var cells = tag.getIntArray("game_snake");
        // An oversized array is dropped whole; otherwise, cells outside 0..383 are skipped.
        if (cells.length <= GRID_W * GRID_H) for (int cell : cells) if (cell >= 0 && cell < GRID_W * GRID_H) snake.add(cell);
        var radarData = tag.getIntArray("radar_contacts");
        // Contacts must come in pairs and fit within 256 ints, or none are kept.
        contacts = radarData.length <= 256 && radarData.length % 2 == 0 ? radarData : new int[0];
        contactIds = new String[contacts.length / 2]; java.util.Arrays.fill(contactIds, "");
        // The ids are used only when their count matches the contact pairs; otherwise every id
        // stays empty.
        var ids = tag.getList("radar_contact_ids", Tag.TAG_STRING);
        if (ids.size() == contactIds.length) for (int i = 0; i < contactIds.length; i++) { String id = ids.getString(i); contactIds[i] = id.length() <= 128 ? id : ""; }
        selectedContact = tag.getString("radar_selected"); if (selectedContact.length() > 128) selectedContact = "";
        if (mode == Mode.MAZE && tag.contains("maze_seed")) { maze.restore(tag.getLong("maze_seed"), tag.getInt("maze_x"), tag.getInt("maze_y"), tag.getInt("maze_steps")); won = maze.won(); }
        // The shield game also pauses when the tag has no shield_game entry.
        if (mode == Mode.TETRIS) { shield.read(tag); gameOver = shield.over(); if (!tag.contains("shield_game")) paused = true; }
        // The bump lets renderers see the new frame; lastFrame is left untouched here.
        frameRevision++;
    }

    /**
     * The saved state is the frame plus the snake direction and the radar positions, which the
     * frame leaves out.
     */
    @Override
    protected CompoundTag state(boolean drops) {
        var tag = super.state(drops);
        tag.merge(frame());
        tag.putInt("game_direction", direction);
        if (radar != null) tag.putLong("disk_radar", radar.asLong());
        if (radarSource != null) tag.putLong("disk_radar_source", radarSource.asLong());
        return tag;
    }
    /**
     * Loading reuses acceptFrame, then restores what only saves carry. Resetting lastRadar forces
     * a sample, and the shield and maze games load paused with their keys released.
     */
    @Override
    protected void readState(CompoundTag tag) {
        super.readState(tag);
        acceptFrame(tag);
        radar = tag.contains("disk_radar") ? BlockPos.of(tag.getLong("disk_radar")) : null;
        radarSource = tag.contains("disk_radar_source") ? BlockPos.of(tag.getLong("disk_radar_source")) : null;
        direction = pendingDirection = java.lang.Math.clamp(tag.getInt("game_direction"), 0, 3); lastRadar = Long.MIN_VALUE;
        if (mode == Mode.TETRIS) { paused = true; shield.release(); }
        if (mode == Mode.MAZE) { paused = true; maze.release(); }
    }

    public PolyVoxel placementShape() { return OCCUPIED; }
    @Override public PolyVoxel getShape() { return FOOTPRINT; }
    /**
     * The collision shape follows the drive door and the speaker.
     */
    @Override public VoxelShape getVoxelShape() {
        if (hasSpeaker()) return driveOpen ? OPEN_SPEAKER : CLOSED_SPEAKER;
        return driveOpen ? OPEN_SHAPE : CLOSED_SHAPE;
    }
    private static final PolyVoxel FOOTPRINT = new PolyVoxel(0, 0, 12, 10);
    private static final PolyVoxel OCCUPIED = new PolyVoxel(0, 2, 12, 9);
    private static final VoxelShape CLOSED_SHAPE = Block.box(0, 0, 2, 12, 14, 9);
    /**
     * Boxes are in sixteenths of a block, and the open tray spans z -5 to 0, reaching past the
     * block's edge.
     */
    private static final VoxelShape OPEN_SHAPE = Shapes.or(CLOSED_SHAPE, Block.box(2, 1, -5, 8, 2, 0));
    private static final VoxelShape CLOSED_SPEAKER = Shapes.or(CLOSED_SHAPE, SpeakerGeometry.DISK);
    private static final VoxelShape OPEN_SPEAKER = Shapes.or(OPEN_SHAPE, SpeakerGeometry.DISK);
}
