// Stand-in for the mod loader's start: a java agent that applies dashpanels_ultra.mixins.json with the real Mixin.
package net.neoforged.fml.loading;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Start the JVM with -javaagent:<stubs jar>. Every app class passes through Mixin as it loads; a
 * failure halts the JVM with the error printed, since the class would otherwise load unmixed.
 */
public final class MixinAgent implements ClassFileTransformer {
    public static final String CONFIG = "dashpanels_ultra.mixins.json";
    /** Applied mixins, as "mixin class -> target class", in the order they were applied. */
    static final List<String> APPLIED = new CopyOnWriteArrayList<>();
    private static final String[] SKIPPED = {"java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/",
            "org/objectweb/asm/", "com/llamalad7/mixinextras/", "net/neoforged/fml/loading/"};

    private final MixinService service;
    private final IMixinTransformer transformer;

    private MixinAgent(MixinService service, IMixinTransformer transformer) {
        this.service = service;
        this.transformer = transformer;
    }

    public static void premain(String args, Instrumentation instrumentation) {
        if (ClassLoader.getSystemResource(CONFIG) == null) throw new IllegalStateException(CONFIG + " is not on the class path");
        // Picks this service by name: the Mixin jar lists its own (LaunchWrapper, ModLauncher) first.
        System.setProperty("mixin.service", MixinService.class.getName());
        MixinBootstrap.init();
        Mixins.addConfiguration(CONFIG);
        MixinService service = (MixinService) org.spongepowered.asm.service.MixinService.getService();
        service.enterPhase(MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = service.createTransformer();
        MixinExtrasBootstrap.init();
        instrumentation.addTransformer(new MixinAgent(service, transformer));
    }

    /** The mixins applied so far, as "mixin class -> target class". */
    public static List<String> applied() {
        return List.copyOf(APPLIED);
    }

    @Override
    public synchronized byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        if (loader == null || loader == ClassLoader.getPlatformClassLoader() || name == null || redefined != null) return null;
        for (String prefix : SKIPPED) if (name.startsWith(prefix)) return null;
        String className = name.replace('/', '.');
        service.loaded.add(className);
        try {
            byte[] result = transformer.transformClassBytes(className, className, bytes);
            return result == bytes ? null : result;
        } catch (Throwable error) {
            System.err.println("[MixinAgent] Mixin failed on " + className + "; halting, since the class would load unmixed:");
            error.printStackTrace();
            System.err.flush();
            System.out.flush();
            Runtime.getRuntime().halt(1);
            return null;
        }
    }
}
