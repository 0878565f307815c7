// Stand-in for Create Radar's TargetingConfig: which targets a network engages and how.
package com.happysg.radar.block.behavior.networks.config;

public record TargetingConfig(boolean player, boolean contraption, boolean mob, boolean animal, boolean projectile,
                              boolean autoTarget, boolean autoFire, boolean lineOfSight, boolean preferHighArc) {
}
