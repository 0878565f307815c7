// Stand-in for ComputerCraft's AbstractComputerBlockEntity: a computer block whose ServerComputer is made on demand.
package dan200.computercraft.shared.computer.blocks;

import dan200.computercraft.api.ComputerCraftAPI;
import dan200.computercraft.shared.computer.core.ComputerFamily;
import dan200.computercraft.shared.computer.core.ServerComputer;
import dan200.computercraft.shared.computer.core.ServerContext;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** Takes a fresh computer id on the first createServerComputer. Subclasses may override isAdminOnly. */
public abstract class AbstractComputerBlockEntity extends BlockEntity {
    /**
     * Neither field is written to or read from saved block data in this stub, so the id is lost on
     * reload, unlike ComputerCraft, which saves the computer id.
     */
    private int computerID = -1;
    private UUID instanceID;

    protected AbstractComputerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public boolean isAdminOnly() { return false; }

    public boolean isUsable(Player player) {
        return !isRemoved() && player.level() == getLevel();
    }

    public int getComputerID() { return computerID; }

    /** The running computer, or null before createServerComputer or after it was closed. */
    public ServerComputer getServerComputer() {
        return instanceID == null ? null : ServerContext.get(((ServerLevel) getLevel()).getServer()).registry().get(instanceID);
    }

    public ServerComputer createServerComputer() {
        ServerComputer computer = getServerComputer();
        if (computer != null) return computer;
        ServerLevel level = (ServerLevel) getLevel();
        if (computerID < 0) {
            computerID = ComputerCraftAPI.createUniqueNumberedSaveDir(level.getServer(), "computer");
            setChanged();
        }
        // The family is always ADVANCED here, even for the computer_normal block, which in
        // ComputerCraft makes a normal, non-colour computer.
        computer = new ServerComputer(level, getBlockPos(), ServerComputer.properties(computerID, ComputerFamily.ADVANCED));
        computer.register();
        instanceID = computer.getInstanceUUID();
        return computer;
    }
}
