package com.tortavik.bsp_inventorysync.compat;

import com.tortavik.bsp_inventorysync.BSPInventorySync;

import java.lang.reflect.Method;

import javax.annotation.Nullable;

/**
 * Looks up and calls other mods' members by name, so this mod loads and runs without them.
 * Nothing here throws: a class, method or call that is not there comes back as null, which is
 * what lets the compat classes resolve their handles in static initialisers.
 */
final class Reflect {

    private Reflect() {
    }

    /** The class of that name, or null when it is absent or cannot be loaded. */
    @Nullable
    static Class<?> type(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException | LinkageError e) {
            // LinkageError covers a class that is there but whose own dependencies are not.
            return null;
        }
    }

    /**
     * The public method (declared or inherited) with exactly these parameter types, or null when
     * {@code type} is null or has no such method.
     */
    @Nullable
    static Method method(@Nullable Class<?> type, String name, Class<?>... params) {
        if (type == null) {
            return null;
        }
        try {
            return type.getMethod(name, params);
        } catch (NoSuchMethodException | SecurityException | LinkageError e) {
            return null;
        }
    }

    /**
     * Calls {@code m} on {@code target} (null for a static method) and returns its result, or null
     * when {@code m} is null or the call fails in any way, including a throw inside the method.
     */
    @Nullable
    static Object call(@Nullable Method m, @Nullable Object target, Object... args) {
        if (m == null) {
            return null;
        }
        try {
            return m.invoke(target, args);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Callers read null as "not there", so a failed call is only worth a debug line.
            BSPInventorySync.LOGGER.debug("BSP-InventorySync: {}.{} failed: {}",
                    m.getDeclaringClass().getName(), m.getName(), e.toString());
            return null;
        }
    }
}
