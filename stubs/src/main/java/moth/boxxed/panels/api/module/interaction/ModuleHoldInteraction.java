// Stand-in for Dash Panels' ModuleHoldInteraction: a client-side hold on a module that takes mouse and key input.
package moth.boxxed.panels.api.module.interaction;

import moth.boxxed.panels.api.module.Module;
import moth.boxxed.panels.network.packet.PanelPayloads;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

public abstract class ModuleHoldInteraction<T extends Module> {
    protected T module;
    private boolean active;

    /** Ends any other hold and starts this one on the module. */
    public void startHold(Level level, Player player, T module) {
        ModuleHoldInteractionManager.stop();
        this.module = module;
        active = true;
        ModuleHoldInteractionManager.active = this;
        start();
    }

    public boolean isActive() { return active; }

    void end() {
        active = false;
        stop();
    }

    /** Sends the tag to the held module's IExternalUpdatable on the server. */
    public void update(CompoundTag data) {
        CompoundTag message = new CompoundTag();
        message.putLong("pos", module.getParentPos().asLong());
        message.putString("name", module.getName());
        message.put("data", data);
        PacketDistributor.sendToServer(new PanelPayloads.ModuleUpdate(message));
    }

    public void start() {}
    public void stop() {}
    public void tick() {}
    public boolean activeMouseMove(double yaw, double pitch) { return false; }
    public boolean attack(int action) { return false; }
    public boolean keyPress(int key, int scan, int modifiers) { return false; }
    public boolean keyRelease(int key, int scan, int modifiers) { return false; }
    public void renderGui(GuiGraphics graphics, float partialTick) {}
}
