// Stand-in for Dash Panels' ModuleLinkEntries: the entries of a panel link, each sending one module's signal.
package moth.boxxed.panels.compat.create.panel_link;

import moth.boxxed.panels.api.module.ModuleMap;
import moth.boxxed.panels.api.module.io.IInput;
import moth.boxxed.panels.api.network.ModulesNetwork;

public final class ModuleLinkEntries {
    private ModuleLinkEntries() {}

    public static class ModuleEntry {
        private String module;
        private PanelLinkBlockEntity parentalBE;

        public ModuleEntry(PanelLinkBlockEntity parentalBE, String module) {
            this.parentalBE = parentalBE;
            this.module = module;
        }

        /** The named module's single signal in the link's network, 0..15. */
        public int getTransmittedStrength() {
            ModulesNetwork network = parentalBE == null ? null : parentalBE.getOrCreate();
            ModuleMap modules = network == null ? null : network.getCompiledModules();
            return modules != null && modules.normalGet(module) instanceof IInput input ? Math.clamp(Math.abs(input.getAnalog()), 0, 15) : 0;
        }
    }
}
