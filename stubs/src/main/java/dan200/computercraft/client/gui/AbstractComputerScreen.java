// Stand-in for ComputerCraft's AbstractComputerScreen: a screen that sends input to a computer through its terminal widget.
package dan200.computercraft.client.gui;

import dan200.computercraft.client.gui.widgets.TerminalWidget;
import dan200.computercraft.core.input.UserComputerInput;
import dan200.computercraft.shared.computer.core.ServerComputer;
import dan200.computercraft.shared.computer.core.ServerContext;
import dan200.computercraft.shared.computer.inventory.AbstractComputerMenu;
import dan200.computercraft.shared.computer.upload.UploadResult;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** The terminal widget has the focus, so keys reach it; closing the screen lets go of held input. */
public abstract class AbstractComputerScreen<T extends AbstractComputerMenu> extends AbstractContainerScreen<T> {
    protected final UserComputerInput computerInput;
    protected final Runnable computerActions;

    /** {@code sidebarBorder}, the width of the game's side bar, plays no part here. */
    public AbstractComputerScreen(T menu, Inventory inventory, Component title, int sidebarBorder) {
        super(menu, inventory, title);
        computerInput = new UserComputerInput(menu.getComputer());
        computerActions = computerInput::terminate;
    }

    protected abstract TerminalWidget createTerminal();

    @Override protected void init() {
        super.init();
        setFocused(addRenderableWidget(createTerminal()));
    }

    @Override public void onClose() {
        computerInput.releaseInputs();
        super.onClose();
    }

    /**
     * Draws nothing here, whereas ComputerCraft draws the terminal border and side bar.
     */
    @Override protected void renderBg(GuiGraphics graphics, float partial, int mouseX, int mouseY) {}

    /** Copies the dropped files into the computer's root folder. */
    @Override public void onFilesDrop(List<Path> files) {
        // The files are written straight into the server's save folder. ComputerCraft instead
        // sends them to the server in packets, with size limits.
        ServerComputer computer = menu.getComputer();
        Path root = ServerContext.get(computer.getLevel().getServer()).storageDir()
                .resolve("computer").resolve(Integer.toString(computer.getID()));
        try {
            Files.createDirectories(root);
            for (Path file : files) {
                if (Files.isRegularFile(file)) Files.copy(file, root.resolve(file.getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
            }
            uploadResult(UploadResult.SUCCESS, Component.literal("Uploaded " + files.size() + " file(s)"));
        } catch (IOException e) {
            uploadResult(UploadResult.ERROR, Component.literal("Upload failed: " + e.getMessage()));
        }
    }

    /** The game shows this as a toast; nothing is drawn here. */
    public void uploadResult(UploadResult result, Component message) {}
}
