// Stand-in for ComputerCraft's IComputerAccess: a peripheral's handle on a computer it is attached to.
package dan200.computercraft.api.peripheral;

public interface IComputerAccess {
    void queueEvent(String event, Object... arguments);

    /** The side name the computer sees this peripheral under, e.g. "top". */
    String getAttachmentName();

    int getID();
}
