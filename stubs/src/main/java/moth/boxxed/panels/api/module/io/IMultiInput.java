// Stand-in for Dash Panels' IMultiInput: a module that gives named analog channels, in a stable order.
package moth.boxxed.panels.api.module.io;

import java.util.function.BiConsumer;

public interface IMultiInput {
    void getValues(BiConsumer<String, AnalogResult> values);

    /** A live channel value, read on each call. */
    @FunctionalInterface
    interface AnalogResult {
        int getAnalog();
    }
}
