// Stand-in for Dash Panels' ModulesNetworkManager: the networks of each level and the neighbour rule.
package moth.boxxed.panels.api.network;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class ModulesNetworkManager {
    public static final Map<Level, Map<UUID, ModulesNetwork>> ALL = new WeakHashMap<>();

    private ModulesNetworkManager() {}

    /** The members in the six touching blocks whose blocks both connect across the shared face. */
    public static List<ModulesNetworkMember> getNeighbors(ModulesNetworkMember member) {
        List<ModulesNetworkMember> out = new ArrayList<>();
        Level level = member.getLevel();
        if (level == null) return out;
        BlockPos pos = member.getBlockPos();
        for (Direction direction : Direction.values()) {
            BlockPos next = pos.relative(direction);
            if (level.getBlockEntity(next) instanceof ModulesNetworkMember other && !other.isRemoved()
                    && connects(level, pos, member.getBlockState(), direction)
                    && connects(level, next, other.getBlockState(), direction.getOpposite())) out.add(other);
        }
        return out;
    }

    private static boolean connects(Level level, BlockPos pos, BlockState state, Direction face) {
        return !(state.getBlock() instanceof ModulesNetworkMemberBlock block) || block.isConnecting(level, pos, state, face);
    }
}
