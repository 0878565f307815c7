// Stand-in for Drive By Sable's handheld typewriter controller item: only its extension switch.
package edn.lakeopossmc.drivebysable.items;

public final class HandheldTypewriterControllerItem {
    private HandheldTypewriterControllerItem() {
    }

    public static boolean isExtensionEnabled() {
        return true;
    }
}
