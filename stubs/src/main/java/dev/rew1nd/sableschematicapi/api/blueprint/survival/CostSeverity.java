// Stand-in for the Sable Schematic API's CostSeverity: how a missing cost is treated.
package dev.rew1nd.sableschematicapi.api.blueprint.survival;

public enum CostSeverity {
    NORMAL
}
