/*
 * Runs server-side remote control of panel modules through key and mouse bindings. A player either
 * opens a configuration snapshot of a controller panel's network or starts a session on it.
 * Sessions live in a static map keyed by player UUID, and at most one session may control a given
 * network. Each server tick, and each changed key packet, resolves the merged bindings and pushes
 * held actions and mouse deltas into modules through KeyboardAdapters. Bindings are stored per
 * panel in RemoteData as owned and cleared rows and merged across network members. stop has to run
 * before a session is dropped so captures end and keyboard-driven modules are reset.
 */
package dev.ralvebex.control;

import dev.ralvebex.gear.GearLeverModule;
import dev.ralvebex.gear.GearLeverSettings;
import dev.ralvebex.gear.GearboxNetworking;
import dev.ralvebex.i18n.UiText;
import dev.ralvebex.item.SignalWireItem;
import dev.ralvebex.module.ComputerScreenInteraction;
import dev.ralvebex.module.FlightYokeAdapter;
import dev.ralvebex.module.FlightYokeModule;
import dev.ralvebex.module.KeyboardModule;
import dev.ralvebex.module.MachineModule;
import dev.ralvebex.module.PedalMode;
import dev.ralvebex.module.SteeringWheelModule;
import dev.ralvebex.module.TrackControlLeverModule;
import dev.ralvebex.module.UltraModules;
import dev.ralvebex.module.WheelSettings;
import dev.ralvebex.network.RemoteData;
import dev.ralvebex.network.RemoteGraph;
import dev.ralvebex.network.SableSpace;
import dev.ralvebex.network.SignalLinks;
import dev.ralvebex.network.SignalWires;
import dev.ralvebex.network.UltraMessage;
import dev.ralvebex.panel.PlacementRotation;
import dev.ralvebex.panel.StockMounts;
import dev.ralvebex.panel.TrackLeverPlacement;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.api.module.ModuleType;
import moth.boxxed.panels.api.network.ModulesNetwork;
import moth.boxxed.panels.api.network.ModulesNetworkMember;
import moth.boxxed.panels.api.panel.AbstractPanelBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Has only static members; all mutable state is the SESSIONS map and the Session objects in it.
 */
public final class ControlServer {

    /**
     * A module's identity inside a session: panel UUID plus module name. Renaming a module
     * therefore changes its address, which is why rename stops the sessions on that network first.
     */
    private record Address(UUID panel, String name) {}

    /**
     * Mouse-grab state for one module. The state tag made by beginMouse is passed to every
     * moveMouse call and handed back to endMouse on release. button keeps the pressed flag from
     * the latest mouse packet.
     */
    private static final class MouseCapture {
        final Module module;
        final CompoundTag state;
        boolean button;

        MouseCapture(Module module) {
            this.module = module;
            this.state = KeyboardAdapters.beginMouse(module);
        }
    }

    /**
     * controller is the controlling panel's UUID and is re-resolved through RemoteGraph on each
     * use. inputAt is the game tick of the last client input; valid() ends the session once 20
     * ticks pass without input.
     */
    private static final class Session {
        final UUID controller;
        final ServerLevel level;
        long inputAt;
        /**
         * Valid key codes currently held, replaced as a whole by each "input" packet.
         */
        Set<Integer> keys = Set.of();
        /**
         * Action ids held per address at the previous drive, passed to apply as the "before" set
         * so adapters can see presses and releases.
         */
        final Map<Address, Set<String>> previous = new HashMap<>();
        /**
         * Modules bound at the previous drive, used to spot addresses that lost their binding or
         * now point at a different module object.
         */
        final Map<Address, Module> targets = new HashMap<>();
        final Map<Address, MouseCapture> captures = new HashMap<>();
        /**
         * Addresses last moved by a mouse capture. While no bound key is held, keyboard apply
         * skips them so the mouse-set state is not overwritten.
         */
        final Set<Address> mouseControlled = new HashSet<>();
        /**
         * Addresses that got a keyboard apply. Only these receive an empty-set apply when they are
         * unbound or the session stops.
         */
        final Set<Address> keyboardDriven = new HashSet<>();
        /**
         * Game tick of the last apply per address. It limits unchanged keys to one apply per tick
         * and sets the yoke's atomic flag.
         */
        final Map<Address, Long> appliedAt = new HashMap<>();
        /**
         * mouseTick and mousePackets together cap mouse packets at 4 per game tick.
         */
        long mouseTick = -1L;
        long lastGearSync = -1L;
        int mousePackets;
        /**
         * Set only by startGear. These rows override saved rows for the same action and also
         * exempt the session from the controller's enabled check.
         */
        ListTag manualBindings;
        /**
         * combinedBindings caches the merged list; bindingNetwork, bindingRevision and
         * bindingMembers record what it was built from. The -1 values force a build on first use.
         */
        ListTag combinedBindings;
        Object bindingNetwork;
        long bindingRevision = -1L;
        int bindingMembers = -1;

        Session(UUID controller, ServerLevel level) {
            this.controller = controller;
            this.level = level;
            // Starting inputAt at creation gives a new session a 20-tick grace period before its
            // first input packet.
            this.inputAt = level.getGameTime();
        }
    }

    /**
     * One session per player UUID. start and startGear also scan it to keep a second player off a
     * network that is already controlled.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    private ControlServer() {}

    /**
     * Drops every session without calling stop, so no capture is ended, no module is reset and no
     * client gets a stop message.
     */
    public static void clear() {
        SESSIONS.clear();
    }

    /**
     * Builds one row per module action across the live members of the controller's network. Saved
     * keys and pins from networkBindings are merged in by same(). operation is echoed back as
     * "op". "configure" and "rename_result" also carry wheel settings and pedal or track-lever
     * roles. Returns an empty rows list when the controller has no network.
     */
    public static CompoundTag snapshot(AbstractPanelBlockEntity controller, String operation) {
        ServerLevel level = (ServerLevel) controller.getLevel();
        UUID id = RemoteGraph.id(controller);
        RemoteData.get(level);
        CompoundTag response = new CompoundTag();
        response.putString("op", operation);
        response.putUUID("controller", id);
        ListTag rows = new ListTag();
        ListTag saved = networkBindings(controller);

        // Iterates a copy of the member list, so changes to the network during the loop do not
        // affect iteration.
        if (controller.getOrCreate() != null)
            for (ModulesNetworkMember member : new ArrayList<>(controller.getOrCreate().members)) {
                // Removed or unloaded members give no rows. The save path depends on this to leave
                // their stored bindings alone.
                if (member.isRemoved() || member.chunkUnloaded) continue;
                for (var entry : member.getModules().entrySet()) {
                    Module module = entry.getValue();
                    List<KeyboardAdapters.Action> actions = KeyboardAdapters.actions(module);
                    // A module with no keyboard actions still gets one row, with an empty action
                    // id and a fixed label, so it shows in the list. save skips rows with an empty
                    // action.
                    if (actions.isEmpty()) actions = List.of(new KeyboardAdapters.Action("", "Отображение"));
                    for (KeyboardAdapters.Action action : actions) {
                        CompoundTag row = new CompoundTag();
                        row.putUUID("panel", RemoteGraph.id(member));
                        row.putString("name", entry.getKey());
                        row.putString("type", Objects.toString(ModuleType.getKey(module.type)));
                        row.putString("item", module.type.associatedItem.getDescriptionId());
                        // Only the single action named by pinAction can be pinned; an empty
                        // pinAction means the module has no pinnable row.
                        row.putBoolean("can_pin", !KeyboardAdapters.pinAction(module).isEmpty() && KeyboardAdapters.pinAction(module).equals(action.id()));
                        row.putInt("value", SignalLinks.signal(module));
                        row.putString("action", action.id());
                        row.putString("label", action.label());
                        row.putBoolean("unsupported", !KeyboardAdapters.supported(module));
                        row.putLong("block", member.getBlockPos().asLong());
                        if (module instanceof GearLeverModule gear) gear.writeStatus(row);
                        if ((operation.equals("configure") || operation.equals("rename_result")) && module instanceof SteeringWheelModule wheel)
                            row.put("wheel_settings", WheelSettings.snapshot(wheel));
                        // role_id sent with a role lets saveDriveModes check that a role edit
                        // still targets the same module.
                        if (operation.equals("configure") || operation.equals("rename_result")) {
                            if (module instanceof MachineModule machine && machine.kind.pedal()) {
                                row.putString("pedal_role", machine.pedalMode().name());
                                row.putUUID("role_id", machine.id());
                            } else if (module instanceof TrackControlLeverModule track) {
                                row.putBoolean("track_throttle_brake", track.throttleBrake());
                                row.putUUID("role_id", track.id());
                            }
                        }
                        // Every saved row matching panel, name and action is applied, so with
                        // duplicates the last one wins. pinned is copied only where the row can be
                        // pinned.
                        for (Tag binding : saved) if (same(row, (CompoundTag) binding)) {
                            row.putInt("key", ((CompoundTag) binding).getInt("key"));
                            if (row.getBoolean("can_pin")) row.putBoolean("pinned", ((CompoundTag) binding).getBoolean("pinned"));
                        }
                        // A gear lever's grab action with no saved key defaults to key code 340.
                        // gearDefaults and startGear use the same default.
                        if (module instanceof GearLeverModule && action.id().equals("grab") && !row.contains("key")) row.putInt("key", 340);
                        rows.add(row);
                    }
                }
            }
        response.put("rows", rows);
        return response;
    }

    /**
     * A binding's identity is panel UUID, module name and action; key and pinned are ignored. Rows
     * without a panel UUID never match anything, not even each other.
     */
    private static boolean same(CompoundTag left, CompoundTag right) {
        return left.hasUUID("panel") && right.hasUUID("panel")
            && left.getUUID("panel").equals(right.getUUID("panel"))
            && left.getString("name").equals(right.getString("name"))
            && left.getString("action").equals(right.getString("action"));
    }

    /**
     * Makes sure each gear lever grab row in the network is stored under the controller. A missing
     * row is copied from a "defaults" snapshot, with its merged saved key or the 340 default.
     * Existing rows are left as they are, and storage is written only when a row was added.
     * Example: two levers with one row already saved adds one row and writes once.
     */
    private static void gearDefaults(AbstractPanelBlockEntity controller) {
        RemoteData data = RemoteData.get((ServerLevel) controller.getLevel());
        UUID id = RemoteGraph.id(controller);
        ListTag saved = data.bindings(id).copy();
        boolean changed = false;
        for (Tag value : snapshot(controller, "defaults").getList("rows", Tag.TAG_COMPOUND)) {
            CompoundTag row = (CompoundTag) value;
            // The type is compared as its registry key string, the same value snapshot writes into
            // "type".
            if (!row.getString("type").equals("dashpanels_ultra:gear_lever")
                || !row.getString("action").equals("grab")) continue;
            if (saved.stream().noneMatch(old -> same(row, (CompoundTag) old))) {
                saved.add(row.copy());
                changed = true;
            }
        }
        if (changed) data.bindings(id, saved);
    }

    /**
     * Ends any session the player is running before the configuration screen opens, so no module
     * stays captured while bindings are edited.
     */
    public static void open(AbstractPanelBlockEntity controller, ServerPlayer player) {
        stop(player);
        gearDefaults(controller);
        UltraMessage.toPlayer(player, snapshot(controller, "configure"));
    }

    /**
     * Same as open, but also checks build permission and proximity and registers the controller.
     * The focus fields name the module the screen opened from.
     */
    public static void openModule(Module module, ServerPlayer player) {
        AbstractPanelBlockEntity controller = module.parentBlockEntity;
        if (controller == null || !player.mayBuild() || !SableSpace.near(controller, player)) return;
        RemoteGraph.register(controller);
        stop(player);
        gearDefaults(controller);
        CompoundTag response = snapshot(controller, "configure");
        response.putUUID("focus_panel", RemoteGraph.id(controller));
        response.putString("focus_module", module.getName());
        UltraMessage.toPlayer(player, response);
    }

    /**
     * Needs remote control enabled on the controller and the player nearby. The busy check covers
     * every session, including this player's own, because stop runs only after it. When the
     * network is taken, the player sees an action-bar message and nothing changes.
     */
    public static void start(AbstractPanelBlockEntity controller, ServerPlayer player) {
        ServerLevel level = (ServerLevel) controller.getLevel();
        UUID id = RemoteGraph.id(controller);
        if (!RemoteData.get(level).enabled(id) || !SableSpace.near(controller, player)) return;
        gearDefaults(controller);
        for (Session active : SESSIONS.values()) {
            ModulesNetworkMember activeController = RemoteGraph.resolve(active.level, active.controller);
            // Networks are compared by object identity, so two controllers on the same network
            // count as one target.
            if (activeController != null && activeController.getOrCreate() == controller.getOrCreate()) {
                player.displayClientMessage(UiText.component("Эта сеть уже управляется другим игроком"), true);
                return;
            }
        }
        // The old session is stopped fully before the new one is stored, so its captures and
        // keyboard state are released first.
        stop(player);
        SESSIONS.put(player.getUUID(), new Session(id, level));
        UltraMessage.toPlayer(player, snapshot(controller, "start"));
    }

    /**
     * String form of the same() identity, used as the merge key in networkBindings.
     */
    private static String bindingKey(CompoundTag binding) {
        return binding.getUUID("panel") + "/" + binding.getString("name") + "/" + binding.getString("action");
    }

    /**
     * Merges stored rows for the controller and its live members into one list. For each member,
     * sorted by UUID, its cleared rows are put first and its owned rows second, keeping only rows
     * whose panel is that member, so owned rows overwrite cleared ones. Example: member A cleared
     * A/lever/grab with key 0 and owns it with key 65, giving 65; a controller row for
     * A/lever/grab with key 70 is then ignored.
     */
    private static ListTag networkBindings(AbstractPanelBlockEntity controller) {
        RemoteData data = RemoteData.get((ServerLevel) controller.getLevel());
        ModulesNetwork network = controller.getOrCreate();
        var members = new ArrayList<ModulesNetworkMember>();
        if (network != null) members.addAll(network.members);
        // The controller is always included, even when it has no network or is missing from the
        // member list.
        if (!members.contains(controller)) members.add(controller);
        members.removeIf(ModulesNetworkMember::isRemoved);
        members.removeIf(member -> member.chunkUnloaded);
        // Sorting by UUID makes the merge order, and with it the LinkedHashMap output order, the
        // same on every call.
        members.sort(Comparator.comparing(RemoteGraph::id));
        var rows = new LinkedHashMap<String, CompoundTag>();
        for (var member : members) {
            UUID memberId = RemoteGraph.id(member);
            for (var cleared : data.clearedBindings(memberId)) {
                CompoundTag row = (CompoundTag) cleared;
                if (row.hasUUID("panel") && row.getUUID("panel").equals(memberId))
                    rows.put(bindingKey(row), row);
            }
            for (var binding : data.bindings(memberId)) {
                CompoundTag row = (CompoundTag) binding;
                if (row.hasUUID("panel") && row.getUUID("panel").equals(memberId))
                    rows.put(bindingKey(row), row);
            }
        }
        // Rows stored under another panel only fill gaps; they never replace owned or cleared rows.
        for (var binding : data.bindings(RemoteGraph.id(controller))) {
            CompoundTag row = (CompoundTag) binding;
            if (row.hasUUID("panel")) rows.putIfAbsent(bindingKey(row), row);
        }
        for (var member : members)
            for (var binding : data.bindings(RemoteGraph.id(member))) {
                CompoundTag row = (CompoundTag) binding;
                if (row.hasUUID("panel")) rows.putIfAbsent(bindingKey(row), row);
            }
        ListTag combined = new ListTag();
        // Rows are copied so callers can edit the result without touching RemoteData's stored
        // tags.
        rows.values().forEach(row -> combined.add(row.copy()));
        return combined;
    }

    /**
     * Returns the session's merged bindings, rebuilt only when the cache is empty or the network
     * object, member count or RemoteData binding revision changed. The cached ListTag itself is
     * returned, so callers only read it. An unresolvable controller gives an empty list.
     */
    private static ListTag bindings(Session session) {
        ModulesNetworkMember resolved = RemoteGraph.resolve(session.level, session.controller);
        if (!(resolved instanceof AbstractPanelBlockEntity controller)) return new ListTag();
        RemoteData data = RemoteData.get(session.level);
        ModulesNetwork network = controller.getOrCreate();
        int members = network == null ? 0 : network.members.size();
        if (session.combinedBindings == null || session.bindingNetwork != network
            || session.bindingMembers != members || session.bindingRevision != data.bindingRevision()) {
            session.combinedBindings = networkBindings(controller);
            session.bindingNetwork = network;
            session.bindingMembers = members;
            session.bindingRevision = data.bindingRevision();
            if (session.manualBindings != null) {
                // Manual session bindings replace the saved rows for the same action.
                for (Tag value : session.manualBindings) {
                    CompoundTag draft = (CompoundTag) value;
                    // Each manual row removes every saved row with the same identity before it is
                    // added, so exactly one row per identity remains for it.
                    session.combinedBindings.removeIf(old -> same((CompoundTag) old, draft));
                    session.combinedBindings.add(draft.copy());
                }
            }
        }
        return session.combinedBindings;
    }

    /**
     * Starts a session bound only to this gear lever's grab action. It does not check whether
     * remote control is enabled, because manualBindings exempts the session. It returns silently
     * when another player already controls the network; the player's own session is skipped and
     * replaced.
     */
    public static void startGear(GearLeverModule lever, ServerPlayer player) {
        AbstractPanelBlockEntity controller = lever.parentBlockEntity;
        if (controller == null || !SableSpace.near(controller, player)) return;
        for (var entry : SESSIONS.entrySet()) {
            if (entry.getKey().equals(player.getUUID())) continue;
            ModulesNetworkMember active = RemoteGraph.resolve(entry.getValue().level, entry.getValue().controller);
            if (active != null && active.getOrCreate() == controller.getOrCreate()) return;
        }
        RemoteGraph.register(controller);
        stop(player);
        gearDefaults(controller);
        UUID panel = RemoteGraph.id(controller);
        Session session = new Session(panel, player.serverLevel());
        CompoundTag wanted = new CompoundTag();
        wanted.putUUID("panel", panel);
        wanted.putString("name", lever.getName());
        wanted.putString("action", "grab");
        wanted.putInt("key", 340);
        // Only the controller's own saved rows are checked for a custom key, not the merged
        // network list; without a match the key stays 340.
        for (Tag value : RemoteData.get(player.serverLevel()).bindings(panel))
            if (same(wanted, (CompoundTag) value)) wanted.putInt("key", ((CompoundTag) value).getInt("key"));
        session.manualBindings = new ListTag();
        session.manualBindings.add(wanted.copy());
        SESSIONS.put(player.getUUID(), session);
        CompoundTag response = snapshot(controller, "start");
        // The client rows are patched so the grab row shows the key this session will actually
        // use.
        for (Tag value : response.getList("rows", Tag.TAG_COMPOUND)) {
            CompoundTag row = (CompoundTag) value;
            if (same(wanted, row)) row.putInt("key", wanted.getInt("key"));
        }
        UltraMessage.toPlayer(player, response);
    }

    /**
     * Dispatches a client packet by its "op" string. Each branch returns after handling, and
     * unknown ops are ignored.
     */
    public static void receive(ServerPlayer player, CompoundTag tag) {
        String operation = tag.getString("op");
        if (operation.equals("computer_screen_click")) { ComputerScreenInteraction.receive(player, tag); return; }
        if (operation.equals("keyboard_input")) {
            // Block-addressed ops check that the chunk is loaded before reading the block entity,
            // check proximity and require an "id" UUID. The module must still have that id, so a
            // packet aimed at a module that was replaced under the same name does nothing.
            BlockPos pos = BlockPos.of(tag.getLong("pos"));
            if (!player.serverLevel().hasChunkAt(pos)
                || !(player.serverLevel().getBlockEntity(pos) instanceof AbstractPanelBlockEntity controller)
                || !SableSpace.near(controller, player) || !tag.hasUUID("id")) return;
            Module module = controller.getModule(tag.getString("name"));
            if (module instanceof KeyboardModule keyboard && keyboard.id().equals(tag.getUUID("id")))
                keyboard.input(player, tag);
            return;
        }
        if (operation.equals("signal_wire_cycle")) { SignalWireItem.cycle(player, tag.getInt("direction")); return; }
        if (operation.equals("signal_wire_view")) {
            long now = player.serverLevel().getGameTime();
            // At most one wire snapshot per 20 ticks per player, timed by a stamp kept in the
            // player's persistent data.
            if (player.getPersistentData().getLong("ultra_wire_view_at") + 20L > now) return;
            player.getPersistentData().putLong("ultra_wire_view_at", now);
            UltraMessage.toPlayer(player, SignalWires.get(player.serverLevel()).snapshot(player.serverLevel()));
            return;
        }
        if (operation.equals("track_lever_lowering")) {
            // The slot must equal the selected hotbar slot, so the packet can only change the item
            // held now; depth must be 0 through 16.
            if (!player.mayBuild() || !tag.contains("slot", Tag.TAG_INT) || tag.getInt("slot") != player.getInventory().selected
                || !tag.contains("depth", Tag.TAG_INT) || tag.getInt("depth") < 0 || tag.getInt("depth") > 16 || !TrackLeverPlacement.isItem(player.getMainHandItem())) return;
            TrackLeverPlacement.lowering(player.getMainHandItem(), tag.getInt("depth"));
            // Marking the inventory changed and broadcasting the menu sends the edited item stack
            // back to the client.
            player.getInventory().setChanged();
            player.containerMenu.broadcastChanges();
            return;
        }
        if (operation.equals("track_lever_mirror")) {
            if (!player.mayBuild() || !tag.contains("slot", Tag.TAG_INT) || tag.getInt("slot") != player.getInventory().selected
                || !tag.contains("mirrored", Tag.TAG_BYTE) || !TrackLeverPlacement.isItem(player.getMainHandItem())) return;
            TrackLeverPlacement.mirrored(player.getMainHandItem(), tag.getBoolean("mirrored"));
            player.getInventory().setChanged();
            player.containerMenu.broadcastChanges();
            return;
        }
        if (operation.equals("pedal_mount")) {
            if (!player.mayBuild() || !tag.contains("slot", Tag.TAG_INT) || tag.getInt("slot") != player.getInventory().selected
                || !PlacementRotation.isPedal(player.getMainHandItem()) || !tag.contains("turn", Tag.TAG_INT)
                || tag.getInt("turn") < 0 || tag.getInt("turn") >= 4) return;
            PlacementRotation.pedalTurn(player.getMainHandItem(), tag.getInt("turn"));
            player.getInventory().setChanged();
            player.containerMenu.broadcastChanges();
            return;
        }
        if (operation.equals("wheel_save")) { WheelSettings.receive(player, tag); return; }
        if (operation.equals("yoke_input")) {
            BlockPos pos = BlockPos.of(tag.getLong("pos"));
            if (!player.serverLevel().hasChunkAt(pos)
                || !(player.serverLevel().getBlockEntity(pos) instanceof AbstractPanelBlockEntity controller)
                || !SableSpace.near(controller, player) || !tag.hasUUID("id")) return;
            Module module = controller.getModule(tag.getString("name"));
            if (module instanceof FlightYokeModule yoke && yoke.id().equals(tag.getUUID("id")))
                yoke.update(player, tag, player.registryAccess());
            return;
        }
        if (operation.equals("wheel_input")) {
            BlockPos pos = BlockPos.of(tag.getLong("pos"));
            if (!player.serverLevel().hasChunkAt(pos)
                || !(player.serverLevel().getBlockEntity(pos) instanceof AbstractPanelBlockEntity controller)
                || !SableSpace.near(controller, player) || !tag.hasUUID("id")) return;
            Module module = controller.getModule(tag.getString("name"));
            if (module instanceof SteeringWheelModule wheel && wheel.id().equals(tag.getUUID("id")))
                wheel.update(player, tag, player.registryAccess());
            return;
        }
        if (operation.equals("gear_lever_save")) { GearLeverSettings.receive(player, tag); return; }
        if (operation.equals("wheel_model")) {
            // Only a steering item held in the main hand can have its model changed.
            if (!player.mayBuild() || tag.getInt("slot") != player.getInventory().selected
                || !player.getMainHandItem().is(UltraModules.ITEMS.get(UltraModules.Kind.STEERING).get())) return;
            PlacementRotation.model(player.getMainHandItem(), tag.getInt("model"));
            player.getInventory().setChanged();
            player.containerMenu.broadcastChanges();
            return;
        }
        if (operation.equals("wheel_shift")) {
            if (!player.mayBuild() || !tag.contains("slot", Tag.TAG_INT) || tag.getInt("slot") != player.getInventory().selected
                || !player.getMainHandItem().is(UltraModules.ITEMS.get(UltraModules.Kind.STEERING).get())) return;
            PlacementRotation.shift(player.getMainHandItem(), tag.getFloat("x"), tag.getFloat("y"), tag.getFloat("z"));
            player.getInventory().setChanged();
            player.containerMenu.broadcastChanges();
            return;
        }
        if (operation.equals("wheel_mount")) {
            if (!player.mayBuild() || !tag.contains("slot", Tag.TAG_INT) || tag.getInt("slot") != player.getInventory().selected
                || !player.getMainHandItem().is(UltraModules.ITEMS.get(UltraModules.Kind.STEERING).get())) return;
            PlacementRotation.mount(player, tag.getFloat("x"), tag.getFloat("y"), tag.getFloat("z"));
            player.getInventory().setChanged();
            player.containerMenu.broadcastChanges();
            return;
        }
        if (operation.equals("placement_turn")) {
            // Applies to any registered module item in the main hand; the turn value is passed on
            // as received.
            if (!player.mayBuild() || !ModuleType.isRegisteredModule(player.getMainHandItem().getItem())) return;
            PlacementRotation.set(player, tag.getInt("turn"));
            return;
        }
        // Every op starting with "gearbox_" goes to GearboxNetworking as is.
        if (operation.startsWith("gearbox_")) { GearboxNetworking.receive(player, tag); return; }
        if (operation.equals("stop")) { stop(player); return; }
        // A packet with more than 64 codes is dropped whole, and invalid codes are filtered out.
        // Any accepted packet refreshes inputAt, which keeps the session alive. The module is
        // driven right away only when the held set changed; otherwise the next tick drives it.
        if (operation.equals("input")) {
            Session session = SESSIONS.get(player.getUUID());
            if (session == null) return;
            int[] values = tag.getIntArray("keys");
            if (values.length > 64) return;
            Set<Integer> keys = new HashSet<>();
            for (int key : values) if (InputCode.valid(key)) keys.add(key);
            boolean changed = !session.keys.equals(keys);
            session.keys = keys;
            session.inputAt = session.level.getGameTime();
            if (changed && valid(session, player)) drive(session, player);
            return;
        }
        if (operation.equals("mouse")) { mouse(player, tag); return; }
        if (operation.equals("rename")) { rename(player, tag); return; }
        // Opens configuration by block position after checking chunk, block entity, build
        // permission and proximity.
        if (operation.equals("configure") && tag.contains("pos", Tag.TAG_LONG)) {
            BlockPos pos = BlockPos.of(tag.getLong("pos"));
            if (!player.serverLevel().hasChunkAt(pos)
                || !(player.serverLevel().getBlockEntity(pos) instanceof AbstractPanelBlockEntity controller)
                || !player.mayBuild() || !SableSpace.near(controller, player)) return;
            RemoteGraph.register(controller);
            open(controller, player);
            return;
        }
        // Stores the submitted bindings. Rows survive only when they match an allowed row from a
        // fresh snapshot of current modules, so rows for missing modules or actions are dropped.
        // The result goes under the controller id and is also split per member into owned and
        // cleared rows.
        if (operation.equals("save") && tag.hasUUID("controller")) {
            ModulesNetworkMember resolved = RemoteGraph.resolve(player.serverLevel(), tag.getUUID("controller"));
            if (!(resolved instanceof AbstractPanelBlockEntity controller)
                || !player.mayBuild() || !SableSpace.near(controller, player)) return;
            ListTag allowed = snapshot(controller, "allowed").getList("rows", Tag.TAG_COMPOUND);
            ListTag bindings = new ListTag();
            Set<String> pinnedModules = new HashSet<>();
            ListTag submitted = tag.getList("rows", Tag.TAG_COMPOUND);
            // More than 2048 submitted rows rejects the whole save, including the role changes.
            if (submitted.size() > 2048) return;
            // Role edits are applied before binding filtering, so a role flagged on a row that is
            // later dropped is still saved.
            saveDriveModes(player.serverLevel(), controller, submitted);
            for (Tag value : submitted) {
                CompoundTag row = (CompoundTag) value;
                int key = row.getInt("key");
                // Key 0 means unbound; any other key must be a valid code. Placeholder rows with
                // an empty action are skipped.
                if ((key != 0 && !InputCode.valid(key)) || row.getString("action").isEmpty()) continue;
                for (Tag allowedValue : allowed) {
                    CompoundTag allowedRow = (CompoundTag) allowedValue;
                    if (same(row, allowedRow)) {
                        boolean pinned = row.getBoolean("pinned") && allowedRow.getBoolean("can_pin");
                        String moduleKey = row.getUUID("panel") + "/" + row.getString("name");
                        // At most 3 distinct modules can be pinned; further pins on a module
                        // already counted still pass. Example: pins on modules A, B, C and D leave
                        // D unpinned.
                        if (pinned && !pinnedModules.contains(moduleKey) && pinnedModules.size() >= 3)
                            pinned = false;
                        if (pinned) pinnedModules.add(moduleKey);
                        // Unbound, unpinned rows are dropped, except the gear lever's grab action.
                        if (key == 0 && !pinned && (!allowedRow.getString("type").equals("dashpanels_ultra:gear_lever")
                            || !allowedRow.getString("action").equals("grab"))) break;
                        CompoundTag stored = row.copy();
                        // Role fields belong to the module, not the binding, so they are removed
                        // before storing.
                        stored.remove("role_dirty");
                        stored.remove("role_id");
                        stored.remove("pedal_role");
                        stored.remove("track_throttle_brake");
                        stored.putBoolean("pinned", pinned);
                        // When the same identity is submitted twice, the later row replaces the
                        // earlier one.
                        bindings.removeIf(old -> same((CompoundTag) old, stored));
                        bindings.add(stored);
                        break;
                    }
                }
            }
            RemoteData.get(player.serverLevel()).bindings(RemoteGraph.id(controller), bindings);
            // Allowed rows left unbound are stored as cleared so other saved bindings cannot refill them.
            RemoteData data = RemoteData.get(player.serverLevel());
            for (ModulesNetworkMember member : controller.getOrCreate().members) {
                // Members the snapshot skipped have no allowed rows, so their stored rows are kept.
                if (member.isRemoved() || member.chunkUnloaded) continue;
                UUID memberId = RemoteGraph.id(member);
                ListTag owned = new ListTag();
                ListTag cleared = new ListTag();
                for (Tag allowedValue : allowed) {
                    CompoundTag allowedRow = (CompoundTag) allowedValue;
                    // Only allowed rows of this member are sorted into owned or cleared; every
                    // allowed row lands in exactly one of the two lists.
                    if (!allowedRow.getUUID("panel").equals(memberId)) continue;
                    CompoundTag saved = null;
                    for (Tag value : bindings) if (same(allowedRow, (CompoundTag) value)) {
                        saved = (CompoundTag) value;
                        break;
                    }
                    if (saved != null) owned.add(saved.copy());
                    else {
                        CompoundTag blank = allowedRow.copy();
                        blank.putInt("key", 0);
                        blank.putBoolean("pinned", false);
                        cleared.add(blank);
                    }
                }
                // Both lists replace the member's stored lists, so earlier rows of this member
                // that are no longer allowed are dropped.
                data.bindings(memberId, owned);
                data.clearedBindings(memberId, cleared);
            }
            player.displayClientMessage(UiText.component("Назначения клавиш сохранены"), true);
        }
    }

    /**
     * Applies pedal modes and track-lever throttle/brake flags from rows marked role_dirty. The
     * row's panel must be a panel in the controller's network, and role_id must equal the module's
     * id. Each machine is changed at most once, by the first matching row. A pedal_role naming no
     * PedalMode is ignored and does not count, so a later row can still apply.
     */
    private static void saveDriveModes(ServerLevel level, AbstractPanelBlockEntity controller, ListTag rows) {
        ModulesNetwork network = controller.getOrCreate();
        if (network == null) return;
        Set<UUID> applied = new HashSet<>();
        for (Tag value : rows) {
            CompoundTag row = (CompoundTag) value;
            if (!row.getBoolean("role_dirty") || !row.hasUUID("panel") || !row.hasUUID("role_id")) continue;
            ModulesNetworkMember member = RemoteGraph.resolve(level, row.getUUID("panel"));
            if (!(member instanceof AbstractPanelBlockEntity) || !network.hasMember(member)) continue;
            if (!(member.getModules().normalGet(row.getString("name")) instanceof MachineModule machine)
                || !machine.id().equals(row.getUUID("role_id")) || applied.contains(machine.id())) continue;
            if (machine.kind.pedal() && row.contains("pedal_role", Tag.TAG_STRING)) {
                for (PedalMode mode : PedalMode.values()) {
                    if (mode.name().equals(row.getString("pedal_role"))) {
                        machine.setPedalMode(mode);
                        applied.add(machine.id());
                        break;
                    }
                }
            } else if (machine instanceof TrackControlLeverModule lever
                && row.contains("track_throttle_brake", Tag.TAG_BYTE)) {
                lever.throttleBrake(row.getBoolean("track_throttle_brake"));
                applied.add(lever.id());
            }
        }
    }

    /**
     * Renames a module in the controller's network. Failure returns a "rename_result" with only an
     * error text. Success returns a full "rename_result" snapshot with the old and new names. The
     * new name is stripped and must be non-blank, at most 64 characters and free of ISO control
     * characters. Renaming to the current name passes the uniqueness check and reports success
     * without changing anything.
     */
    private static void rename(ServerPlayer player, CompoundTag tag) {
        if (!tag.hasUUID("controller") || !tag.hasUUID("panel")) return;
        ServerLevel level = player.serverLevel();
        ModulesNetworkMember controllerMember = RemoteGraph.resolve(level, tag.getUUID("controller"));
        if (!(controllerMember instanceof AbstractPanelBlockEntity controller)
            || !player.mayBuild() || !SableSpace.near(controller, player)) return;
        ModulesNetworkMember member = RemoteGraph.resolve(level, tag.getUUID("panel"));
        ModulesNetwork network = controller.getOrCreate();
        if (!(member instanceof AbstractPanelBlockEntity panel) || network == null || !network.hasMember(panel)) return;
        String oldName = tag.getString("old");
        String newName = tag.getString("new").strip();
        Module module = panel.getModule(oldName);
        String error = "";
        if (module == null) error = "Модуль уже удалён";
        else if (newName.isBlank() || newName.length() > 64 || newName.chars().anyMatch(Character::isISOControl))
            error = "Недопустимое название";
        else {
            // Compiling first makes the lookup see the network's current modules; a match is a
            // conflict only when it is a different module object.
            network.compileModules();
            Module existing = network.getCompiledModules().normalGet(newName);
            if (existing != null && existing != module) error = "Название уже занято";
        }
        if (!error.isEmpty()) {
            CompoundTag result = new CompoundTag();
            result.putString("op", "rename_result");
            result.putString("error", error);
            UltraMessage.toPlayer(player, result);
            return;
        }
        if (!oldName.equals(newName)) {
            // Sessions on this network address modules by name, so they are stopped before the rename.
            for (var entry : new ArrayList<>(SESSIONS.entrySet())) {
                Session session = entry.getValue();
                ModulesNetworkMember active = RemoteGraph.resolve(session.level, session.controller);
                // Only sessions in the same level whose controller resolves to this network are
                // affected.
                if (session.level != level || active == null || active.getOrCreate() != network) continue;
                ServerPlayer user = player.server.getPlayerList().getPlayer(entry.getKey());
                // An online user gets a full stop; an offline user's session is just removed.
                if (user != null) stop(user); else SESSIONS.remove(entry.getKey());
            }
            // Per-module turn values are keyed by name, so the entry moves to the new name.
            if (panel instanceof StockMounts mounts) {
                Integer turn = mounts.ultra$turns().remove(oldName);
                if (turn != null) mounts.ultra$turns().put(newName, turn);
            }
            // The name is changed in the module, the panel's module map, stored bindings, signal
            // links and signal wires, so every name-keyed record follows it.
            module.setName(newName);
            panel.getModules().rename(oldName, newName);
            RemoteData.get(level).renameBindings(RemoteGraph.id(panel), oldName, newName);
            panel.networkUpdate(network);
            SignalLinks.get(level).rename(RemoteGraph.id(panel), oldName, newName);
            SignalWires.get(level).rename(RemoteGraph.id(panel), oldName, newName);
        }
        CompoundTag response = snapshot(controller, "rename_result");
        response.putBoolean("success", true);
        response.putString("old", oldName);
        response.putString("new", newName);
        response.putUUID("panel", RemoteGraph.id(panel));
        UltraMessage.toPlayer(player, response);
    }

    /**
     * Returns the capture for an address and reuses it when the module object is the same. If the
     * address now holds another module, the old capture is ended first without a commit flag. The
     * address is always marked mouse-controlled.
     */
    private static MouseCapture capture(Session session, Address address, Module module, ServerPlayer player) {
        MouseCapture capture = session.captures.get(address);
        if (capture != null && capture.module != module) {
            KeyboardAdapters.endMouse(capture.module, player, capture.state);
            capture = null;
        }
        if (capture == null) {
            capture = new MouseCapture(module);
            session.captures.put(address, capture);
        }
        session.mouseControlled.add(address);
        return capture;
    }

    /**
     * Sends adapter feedback only when it reports a non-empty "kind"; the panel and name let the
     * client find the module.
     */
    private static void feedback(Address address, Module module, ServerPlayer player) {
        CompoundTag response = KeyboardAdapters.feedback(module);
        if (response.getString("kind").isEmpty()) return;
        response.putString("op", "mouse_state");
        response.putUUID("panel", address.panel);
        response.putString("name", address.name);
        UltraMessage.toPlayer(player, response);
    }

    private static void releaseCapture(Session session, Address address, ServerPlayer player) {
        releaseCapture(session, address, player, false);
    }

    /**
     * commit is written into the capture state before endMouse, so the adapter can tell a keyboard
     * hand-back (true) from a plain release (false).
     */
    private static void releaseCapture(Session session, Address address, ServerPlayer player, boolean commit) {
        MouseCapture capture = session.captures.remove(address);
        if (capture != null) {
            capture.state.putBoolean("commit", commit);
            KeyboardAdapters.endMouse(capture.module, player, capture.state);
        }
    }

    /**
     * Applies one mouse delta. It runs only while a held key is bound to this module's "grab"
     * action; a held "trigger" binding forces the button down. Packets past 4 in one tick and
     * non-finite deltas are dropped. Deltas are clamped to ±8192 for a steering wheel and ±360
     * otherwise, so dx 500 on a lever becomes 360.
     */
    private static void mouse(ServerPlayer player, CompoundTag tag) {
        Session session = SESSIONS.get(player.getUUID());
        if (session == null || !tag.hasUUID("panel")) return;
        ModulesNetworkMember controllerMember = RemoteGraph.resolve(session.level, session.controller);
        if (controllerMember == null
            || session.manualBindings == null && !RemoteData.get(session.level).enabled(session.controller)
            || !SableSpace.near(controllerMember, player)) return;
        Address address = new Address(tag.getUUID("panel"), tag.getString("name"));
        boolean allowed = false;
        boolean trigger = false;
        for (Tag value : bindings(session)) {
            CompoundTag binding = (CompoundTag) value;
            if (!binding.hasUUID("panel") || !binding.getUUID("panel").equals(address.panel)
                || !binding.getString("name").equals(address.name)
                || !session.keys.contains(binding.getInt("key"))) continue;
            if (binding.getString("action").equals("grab")) allowed = true;
            if (binding.getString("action").equals("trigger")) trigger = true;
        }
        if (!allowed) return;
        ModulesNetworkMember member = RemoteGraph.resolve(session.level, address.panel);
        if (member == null || controllerMember.getOrCreate() == null || !controllerMember.getOrCreate().hasMember(member)) return;
        Module module = member.getModules().normalGet(address.name);
        if (module == null || !KeyboardAdapters.supportsMouse(module)) return;
        double dx = tag.getDouble("dx"), dy = tag.getDouble("dy");
        if (!Double.isFinite(dx) || !Double.isFinite(dy)) return;
        long tick = session.level.getGameTime();
        // A new game tick resets the packet count, so the cap holds per tick.
        if (session.mouseTick != tick) { session.mouseTick = tick; session.mousePackets = 0; }
        if (++session.mousePackets > 4) return;
        MouseCapture mouseCapture = capture(session, address, module, player);
        mouseCapture.button = tag.getBoolean("pressed");
        double limit = module instanceof SteeringWheelModule ? 8192.0 : 360.0;
        dx = Math.clamp(dx, -limit, limit);
        dy = Math.clamp(dy, -limit, limit);
        KeyboardAdapters.moveMouse(module, player, mouseCapture.state, dx, dy, mouseCapture.button || trigger);
        feedback(address, module, player);
        session.inputAt = tick;
    }

    /**
     * A session stays valid while the player is alive and near a resolvable controller panel,
     * remote control is enabled or bindings are manual, and input is at most 20 ticks old.
     * Example: input at tick 100 is valid through tick 120 and invalid at 121.
     */
    private static boolean valid(Session session, ServerPlayer player) {
        ModulesNetworkMember controller = RemoteGraph.resolve(session.level, session.controller);
        return player.isAlive() && controller instanceof AbstractPanelBlockEntity && SableSpace.near(controller, player)
            && (session.manualBindings != null || RemoteData.get(session.level).enabled(session.controller))
            && session.level.getGameTime() - session.inputAt <= 20L;
    }

    /**
     * Iterates a copy because stop and remove change SESSIONS. Sessions of offline players are
     * removed without stop, since there is no player to pass to the adapters.
     */
    public static void tick(MinecraftServer server) {
        for (var entry : new ArrayList<>(SESSIONS.entrySet())) {
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            Session session = entry.getValue();
            if (player == null || !valid(session, player)) {
                if (player != null) stop(player);
                else SESSIONS.remove(entry.getKey());
                continue;
            }
            drive(session, player);
        }
    }

    /**
     * Runs in three phases. First it builds targets from bindings, keeping only modules in the
     * network with a known action, plus the held actions per address. Then it releases addresses
     * that are no longer bound. Then it drives each target either by mouse capture or by keyboard
     * apply. Callers run valid() first, so the controller resolves here.
     */
    private static void drive(Session session, ServerPlayer player) {
        ModulesNetworkMember controller = RemoteGraph.resolve(session.level, session.controller);
        Map<Address, Set<String>> current = new HashMap<>();
        Map<Address, Module> targets = new HashMap<>();
        Set<Address> keyboardBound = new HashSet<>();
        for (Tag value : bindings(session)) {
            CompoundTag binding = (CompoundTag) value;
            if (!binding.hasUUID("panel")) continue;
            ModulesNetworkMember member = RemoteGraph.resolve(session.level, binding.getUUID("panel"));
            if (member == null || !controller.getOrCreate().hasMember(member)) continue;
            Module module = member.getModules().normalGet(binding.getString("name"));
            if (module == null) continue;
            String action = binding.getString("action");
            // A stored action that the module no longer offers is ignored.
            if (KeyboardAdapters.actions(module).stream().noneMatch(known -> known.id().equals(action))) continue;
            Address address = new Address(RemoteGraph.id(member), module.getName());
            targets.put(address, module);
            // keyboardBound marks addresses with at least one non-grab action; grab-only addresses
            // are never keyboard-applied.
            if (!action.equals("grab")) keyboardBound.add(address);
            current.computeIfAbsent(address, key -> new HashSet<>());
            // Every target gets a held-action set, possibly empty, and several bindings on one
            // address add to the same set.
            if (session.keys.contains(binding.getInt("key"))) current.get(address).add(action);
        }

        // A key-set copy is used because releaseCapture removes entries.
        for (Address address : new ArrayList<>(session.captures.keySet()))
            if (!targets.containsKey(address)) releaseCapture(session, address, player);
        for (var old : session.targets.entrySet())
            if (!targets.containsKey(old.getKey())) {
                releaseCapture(session, old.getKey(), player);
                // The final empty apply, with the previous set as "before", goes only to addresses
                // that were keyboard-driven and not left under mouse control.
                if (!session.mouseControlled.remove(old.getKey()) && session.keyboardDriven.remove(old.getKey()))
                    KeyboardAdapters.apply(old.getValue(), player, Set.of(), session.previous.getOrDefault(old.getKey(), Set.of()), session.level.getGameTime());
            }
        for (var target : targets.entrySet()) {
            Address address = target.getKey();
            Module module = target.getValue();
            Set<String> down = current.get(address);
            // Holding grab on a mouse-capable module keeps the capture alive each tick with a zero
            // move, carrying the current button state.
            if (down.contains("grab") && KeyboardAdapters.supportsMouse(module)) {
                MouseCapture mouseCapture = capture(session, address, module, player);
                if (module instanceof FlightYokeModule yoke) {
                    long tick = session.level.getGameTime();
                    // atomic is true only on the first yoke update for this address in a tick.
                    boolean atomic = session.appliedAt.getOrDefault(address, -1L) != tick;
                    FlightYokeAdapter.capturedKeys(yoke, player, down, atomic);
                    session.appliedAt.put(address, tick);
                }
                KeyboardAdapters.moveMouse(module, player, mouseCapture.state, 0.0, 0.0, mouseCapture.button || down.contains("trigger"));
                // Feedback is sent every other tick while grabbed.
                if (session.level.getGameTime() % 2L == 0L) feedback(address, module, player);
                continue;
            }
            // Leaving grab ends any capture with commit set; with no capture this does nothing.
            releaseCapture(session, address, player, true);
            // Skips grab-only addresses, and mouse-controlled ones while nothing is held, so
            // letting go of grab does not overwrite the mouse-set state.
            if (!keyboardBound.contains(address) || (down.isEmpty() && session.mouseControlled.contains(address))) continue;
            // Pressing any bound key hands the module back from mouse to keyboard control.
            if (!down.isEmpty()) session.mouseControlled.remove(address);
            session.keyboardDriven.add(address);
            Set<String> before = session.previous.getOrDefault(address, Set.of());
            long now = session.level.getGameTime();
            // Avoids a second apply in one tick: an input packet at tick 50 applying {up} makes
            // the tick pass at 50 skip the same set.
            if (down.equals(before) && session.appliedAt.getOrDefault(address, -1L) == now) continue;
            // The last argument is true when the address is new or now holds a different module
            // object.
            KeyboardAdapters.apply(module, player, down, before, now, session.targets.get(address) != module);
            session.appliedAt.put(address, now);
        }
        // previous and targets are replaced as a whole, so the next drive compares against this
        // pass only.
        session.previous.clear();
        session.previous.putAll(current);
        session.targets.clear();
        session.targets.putAll(targets);
        // Every 5 ticks the client gets the signal values of pinned bindings whose module is a
        // current target.
        if (session.level.getGameTime() % 5L == 0L) {
            ListTag pins = new ListTag();
            for (Tag value : bindings(session)) {
                CompoundTag binding = (CompoundTag) value;
                if (!binding.getBoolean("pinned")) continue;
                Module module = targets.get(new Address(binding.getUUID("panel"), binding.getString("name")));
                if (module == null) continue;
                CompoundTag row = new CompoundTag();
                row.putUUID("panel", binding.getUUID("panel"));
                row.putString("name", binding.getString("name"));
                row.putInt("value", SignalLinks.signal(module));
                pins.add(row);
            }
            if (!pins.isEmpty()) {
                CompoundTag pin = new CompoundTag();
                pin.putString("op", "pin_status");
                pin.put("rows", pins);
                UltraMessage.toPlayer(player, pin);
            }
        }
        long tick = session.level.getGameTime();
        // Gear status goes out every 5 ticks, and lastGearSync keeps it to once per tick when an
        // input packet and the tick pass both drive.
        if (tick % 5L != 0L || session.lastGearSync == tick) return;
        session.lastGearSync = tick;
        ListTag rows = new ListTag();
        for (var assigned : targets.entrySet())
            if (assigned.getValue() instanceof GearLeverModule gear) {
                CompoundTag row = new CompoundTag();
                row.putUUID("panel", assigned.getKey().panel);
                row.putString("name", assigned.getKey().name);
                gear.writeStatus(row);
                rows.add(row);
            }
        if (!rows.isEmpty()) {
            CompoundTag status = new CompoundTag();
            status.putString("op", "gear_status");
            status.put("rows", rows);
            UltraMessage.toPlayer(player, status);
        }
    }

    /**
     * Ends the player's session. Pedal modules get a zero human signal, captures end without
     * commit, and keyboard-driven modules not under mouse control get an empty apply with the
     * final flag set. The client always gets a "stop" op, even when there was no session.
     */
    public static void stop(ServerPlayer player) {
        Session session = SESSIONS.remove(player.getUUID());
        if (session != null) {
            for (Module module : session.targets.values()) if (module instanceof MachineModule pedal && pedal.kind.pedal()) pedal.humanSignal(0);
            for (Address address : new ArrayList<>(session.captures.keySet())) releaseCapture(session, address, player);
            for (var target : session.targets.entrySet())
                if (session.keyboardDriven.contains(target.getKey()) && !session.mouseControlled.contains(target.getKey()))
                    KeyboardAdapters.apply(target.getValue(), player, Set.of(), session.previous.getOrDefault(target.getKey(), Set.of()), session.level.getGameTime(), true);
        }
        CompoundTag stop = new CompoundTag();
        stop.putString("op", "stop");
        UltraMessage.toPlayer(player, stop);
    }
}
