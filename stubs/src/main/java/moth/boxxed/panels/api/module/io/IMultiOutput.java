// Stand-in for Dash Panels' IMultiOutput: a module that takes named analog channels.
package moth.boxxed.panels.api.module.io;

import java.util.function.BiConsumer;

public interface IMultiOutput {
    void setValues(BiConsumer<String, IOutput> values);
}
