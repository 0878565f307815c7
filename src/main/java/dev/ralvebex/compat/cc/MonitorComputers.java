/*
 * Manages the ComputerCraft computer behind each monitor module. tick, open and keyboardComputer
 * all go through ensure(), which returns the live EmbeddedMonitorComputer in
 * monitor.computerRuntime or builds one. Building picks a computer id, copies files when the id
 * belongs to another monitor, records the owner in MonitorOwners and registers the computer. close
 * saves metadata, publishes the final screen to the monitor and clears computerRuntime, so the
 * next ensure() builds a fresh computer.
 */
package dev.ralvebex.compat.cc;

import dan200.computercraft.api.ComputerCraftAPI;
import dan200.computercraft.shared.ModRegistry;
import dan200.computercraft.shared.computer.core.ServerComputer;
import dan200.computercraft.shared.computer.core.ServerContext;
import dan200.computercraft.shared.computer.inventory.ComputerMenuWithoutInventory;
import dan200.computercraft.shared.network.container.ComputerContainerData;
import dan200.computercraft.shared.platform.PlatformHelper;

import dev.ralvebex.module.DiskComputerModule;
import dev.ralvebex.module.MonitorModule;
import dev.ralvebex.network.SableSpace;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.stream.Stream;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MonitorComputers {
    private static final Logger LOG = LoggerFactory.getLogger(MonitorComputers.class);

    public static void speakerChanged(MonitorModule monitor) {
        if (monitor.computerRuntime instanceof EmbeddedMonitorComputer computer)
            computer.refreshSpeaker();
    }

    private MonitorComputers() {}

    public static void tick(MonitorModule monitor, ServerLevel level) {
        var computer = ensure(monitor, level);
        // The position is refreshed each tick, so the computer follows the monitor's current
        // parent position.
        computer.setPosition(level, monitor.getParentPos());
        computer.keepAlive();
    }

    public static void open(MonitorModule monitor, ServerPlayer player) {
        // Nothing opens without a parent block entity or when the player is not near the panel.
        if (monitor.parentBlockEntity == null
            || !SableSpace.near(monitor.parentBlockEntity, player)) return;
        var computer = ensure(monitor, player.serverLevel());
        computer.keepAlive();
        computer.turnOn();
        // The menu title is the label, or the module name when the label is empty. The menu stays
        // usable only while the computer is valid and the viewer is in the panel's level and near
        // it.
        PlatformHelper.get().openMenu(
            player,
            Component.literal(monitor.label().isEmpty() ? monitor.getName() : monitor.label()),
            (id, inventory, openedBy) -> new ComputerMenuWithoutInventory(
                ModRegistry.Menus.COMPUTER.get(),
                id,
                inventory,
                viewer -> computer.valid() && viewer.level() == monitor.parentBlockEntity.getLevel()
                    && SableSpace.near(monitor.parentBlockEntity, viewer),
                computer),
            new ComputerContainerData(computer, monitor.asItem()));
        player.displayClientMessage(
            Component.translatable("message.dashpanels_ultra.cc_upload"),
            true);
    }

    public static void close(MonitorModule monitor) {
        if (monitor.computerRuntime instanceof EmbeddedMonitorComputer computer) {
            computer.saveMetadata();
            // The screen is encoded before close(), so the monitor keeps the last terminal
            // contents after the computer is gone.
            monitor.publishScreen(MonitorTerminalCodec.encode(computer.screen));
            computer.close();
            monitor.computerRuntime = null;
        }
    }

    public static ServerComputer keyboardComputer(MonitorModule monitor, ServerLevel level) {
        // An inactive disk computer yields null here, so callers must handle null.
        if (monitor instanceof DiskComputerModule disk && !disk.ccActive()) return null;
        var computer = ensure(monitor, level);
        computer.keepAlive();
        computer.turnOn();
        return computer;
    }

    private static EmbeddedMonitorComputer ensure(MonitorModule monitor, ServerLevel level) {
        var context = ServerContext.get(level.getServer());
        // The stored runtime is reused only while the server registry still maps its instance UUID
        // to this same object.
        if (monitor.computerRuntime instanceof EmbeddedMonitorComputer computer
            && context.registry().get(computer.getInstanceUUID()) == computer)
            return computer;

        var owners = MonitorOwners.get(level.getServer());
        // An id from another world is not reused; an id claimed by another monitor gets a copy
        boolean transfer = monitor.storageWorld() != null
            && !monitor.storageWorld().equals(owners.world);
        int id = transfer ? -1 : monitor.computerId();
        // Example: if this monitor stores id 5 but MonitorOwners records another monitor as owner
        // of 5, fork is true, so a new id is made and the files of 5 are copied to it.
        boolean fork = id >= 0 && owners.owners.containsKey(id)
            && !monitor.id().equals(owners.owners.get(id));
        if (id >= 0) {
            // Loops over a snapshot of the registered computers, since closing stale ones may
            // change the registry.
            for (var existing : new ArrayList<>(context.registry().getComputers())) {
                if (existing.getID() != id) continue;
                if (existing instanceof EmbeddedMonitorComputer stale && !stale.valid()) {
                    stale.close();
                    continue;
                }
                // A live computer already owned by this monitor is adopted without re-claiming the
                // id.
                if (existing instanceof EmbeddedMonitorComputer orphan && orphan.owner() == monitor) {
                    monitor.computerRuntime = orphan;
                    return orphan;
                }
                // Any other live computer using the id forces this monitor to take a new identity
                // and a forked id.
                monitor.forkIdentity();
                fork = true;
            }
        }
        if (id < 0 || fork) {
            int old = id;
            // A transferred or unset id (-1) and a forked id all get a fresh numbered save
            // directory.
            id = ComputerCraftAPI.createUniqueNumberedSaveDir(level.getServer(), "computer");
            if (fork) copyFiles(context, old, id);
        }
        // Claiming and recording this world's id mean a later ensure() here treats the id as this
        // monitor's own and not as a transfer.
        owners.claim(id, monitor.id());
        monitor.storageWorld(owners.world);
        monitor.configureComputer(id, monitor.on(), monitor.label());
        var computer = new EmbeddedMonitorComputer(monitor, level, id);
        monitor.computerRuntime = computer;
        computer.register();
        if (monitor.on()) computer.turnOn();
        return computer;
    }

    /**
     * Copies the storage folder of computer `from` into that of `to`, for example computer/5 into
     * computer/9. Both paths must resolve inside the computer storage folder and differ. If the
     * source is not a real directory, nothing is copied.
     */
    private static void copyFiles(ServerContext context, int from, int to) {
        Path storage = context.storageDir().resolve("computer")
            .toAbsolutePath().normalize();
        Path source = storage.resolve(Integer.toString(from)).normalize();
        Path target = storage.resolve(Integer.toString(to)).normalize();
        if (!source.startsWith(storage) || !target.startsWith(storage) || source.equals(target))
            throw new IllegalArgumentException("Invalid computer storage path");
        if (!Files.isDirectory(source, LinkOption.NOFOLLOW_LINKS)) return;
        // Files.walk lists a directory before its contents. Parents are still created for each
        // file, and existing target files are replaced.
        try (Stream<Path> paths = Files.walk(source)) {
            // Symbolic links are skipped so nothing outside the computer's folder is copied
            for (var path : paths.toList()) {
                if (Files.isSymbolicLink(path)) continue;
                var out = target.resolve(source.relativize(path)).normalize();
                if (!out.startsWith(target)) throw new IOException("Invalid computer file path");
                if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS))
                    Files.createDirectories(out);
                else {
                    Files.createDirectories(out.getParent());
                    Files.copy(path, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            // The failure escapes ensure() before the new id is claimed or any computer is
            // registered.
            throw new IllegalStateException("Could not copy embedded computer files", e);
        }
    }
}
