// Stand-in for Drive By Sable's Ponder plugin: its tags and extension mask, which include the typewriter when its extension is on.
package edn.lakeopossmc.drivebysable.ponder;

import edn.lakeopossmc.drivebysable.items.HandheldTypewriterControllerItem;

import java.util.ArrayList;
import java.util.List;

public final class DriveBySablePonderPlugin {
    public static final List<String> TAGS = new ArrayList<>();

    private DriveBySablePonderPlugin() {
    }

    // Target of SablePonderOptionalMixin (redirects isExtensionEnabled).
    public static void registerTags() {
        TAGS.clear();
        TAGS.add("cables");
        if (HandheldTypewriterControllerItem.isExtensionEnabled()) TAGS.add("typewriter");
    }

    // Target of SablePonderOptionalMixin: bit 0 is the typewriter extension.
    public static int currentExtensionMask() {
        return HandheldTypewriterControllerItem.isExtensionEnabled() ? 1 : 0;
    }
}
