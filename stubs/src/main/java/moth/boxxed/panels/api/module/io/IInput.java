// Stand-in for Dash Panels' IInput: a module that gives one analog signal.
package moth.boxxed.panels.api.module.io;

public interface IInput {
    int getAnalog();
}
