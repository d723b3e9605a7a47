// Part of the stand-in for Forge's mod loading (Forge and its Mixin service can't be had here): runs the mods' mixin
// injections at the head of the stand-in methods they target, in a plain form: no bytecode is rewritten.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.Manifest;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reads the mixin configs a mod's manifest names (MixinConfigs) and keeps their {@code @Inject(at = @At("HEAD"))}
 * handlers by target method. A stand-in method that a mod may target calls {@link #head} first. A handler runs on an
 * instance of its mixin class, not on the target, so it must not read {@code this}.
 */
public final class Mixins {
    /** A handler and the mixin instance it runs on. */
    private record Injection(Object mixin, Method handler) {
    }

    /** The handlers at the head of each target method, by "class name.method name". */
    private static final Map<String, List<Injection>> HEAD = new ConcurrentHashMap<>();

    private Mixins() {
    }

    /** Registers the injections of the mod in root (its folder or jar). */
    static void load(Path root) {
        try (FileSystem fs = Files.isDirectory(root) ? null : FileSystems.newFileSystem(root)) {
            Path base = fs == null ? root : fs.getPath("/");
            Path manifest = base.resolve("META-INF/MANIFEST.MF");
            if (!Files.exists(manifest)) return;
            String configs;
            try (InputStream in = Files.newInputStream(manifest)) {
                configs = new Manifest(in).getMainAttributes().getValue("MixinConfigs");
            }
            if (configs == null) return;
            for (String name : configs.split(",")) {
                JsonObject config = JsonParser.parseString(Files.readString(base.resolve(name.trim()))).getAsJsonObject();
                for (JsonElement mixin : config.getAsJsonArray("mixins")) {
                    String className = config.get("package").getAsString() + "." + mixin.getAsString();
                    ClassNode node = new ClassNode();
                    new ClassReader(Files.readAllBytes(base.resolve(className.replace('.', '/') + ".class")))
                            .accept(node, ClassReader.SKIP_CODE);
                    register(Class.forName(className, true, Mixins.class.getClassLoader()), targets(node));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("could not load a mixin of " + root, e);
        }
    }

    /** The classes a mixin's @Mixin names (kept in the class file only, so read from there). */
    private static List<String> targets(ClassNode node) {
        List<String> targets = new ArrayList<>();
        for (AnnotationNode a : node.invisibleAnnotations == null ? List.<AnnotationNode>of() : node.invisibleAnnotations) {
            if (!a.desc.equals(Type.getDescriptor(Mixin.class)) || a.values == null) continue;
            for (int i = 0; i < a.values.size(); i += 2) {
                // Classes in "value", names in "targets"; the other keys (priority, remap) name no target.
                if (!List.of("value", "targets").contains(a.values.get(i))) continue;
                for (Object target : (List<?>) a.values.get(i + 1)) {
                    targets.add(target instanceof Type t ? t.getClassName() : ((String) target).replace('/', '.'));
                }
            }
        }
        return targets;
    }

    private static void register(Class<?> mixin, List<String> targets) throws ReflectiveOperationException {
        Constructor<?> constructor = mixin.getDeclaredConstructor();
        constructor.setAccessible(true);
        Object instance = constructor.newInstance();
        for (Method handler : mixin.getDeclaredMethods()) {
            Inject inject = handler.getAnnotation(Inject.class);
            if (inject == null || Arrays.stream(inject.at()).noneMatch(at -> at.value().equals("HEAD"))) continue;
            handler.setAccessible(true);
            for (String target : targets) {
                for (String method : inject.method()) {
                    // A method may be named with its descriptor: "m_40576_(L...;)L...;".
                    String key = target + "." + method.split("\\(")[0];
                    HEAD.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(new Injection(instance, handler));
                }
            }
        }
    }

    /**
     * Runs the handlers injected at the head of owner's method with its arguments. When one cancels, the rest do not
     * run, and the method returns the answer's return value at once.
     */
    public static <R> CallbackInfoReturnable<R> head(Class<?> owner, String method, Object... args) {
        CallbackInfoReturnable<R> info = new CallbackInfoReturnable<>(method, true);
        Object[] withInfo = Arrays.copyOf(args, args.length + 1);
        withInfo[args.length] = info;
        for (Injection injection : HEAD.getOrDefault(owner.getName() + "." + method, List.of())) {
            try {
                injection.handler().invoke(injection.mixin(), withInfo);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("mixin " + injection.handler(), e.getCause() == null ? e : e.getCause());
            }
            if (info.isCancelled()) break;
        }
        return info;
    }
}
