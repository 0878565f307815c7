// Stand-in for Dash Panels' IOutput: a module that takes one analog signal.
package moth.boxxed.panels.api.module.io;

public interface IOutput {
    void setAnalog(int value);
}
