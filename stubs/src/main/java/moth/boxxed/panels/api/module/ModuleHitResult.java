// Stand-in for Dash Panels' ModuleHitResult: where a use hit a module, in module-local blocks.
package moth.boxxed.panels.api.module;

import net.minecraft.world.phys.Vec3;

public record ModuleHitResult(Vec3 localHit) {}
