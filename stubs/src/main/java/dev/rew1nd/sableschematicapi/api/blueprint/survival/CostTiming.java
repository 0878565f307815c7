// Stand-in for the Sable Schematic API's CostTiming: when a build cost is charged.
package dev.rew1nd.sableschematicapi.api.blueprint.survival;

public enum CostTiming {
    COMMIT
}
