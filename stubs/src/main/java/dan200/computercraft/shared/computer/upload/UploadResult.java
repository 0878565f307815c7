// Stand-in for ComputerCraft's UploadResult: the outcome of dropping files onto a computer screen.
package dan200.computercraft.shared.computer.upload;

public enum UploadResult {
    SUCCESS, ERROR
}
