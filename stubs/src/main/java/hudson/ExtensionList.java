// Stand-in for Jenkins core (not served here): the one instance of each @Extension class, made on
// first lookup with its no-arg constructor.
package hudson;

import java.util.HashMap;
import java.util.Map;

public final class ExtensionList {

    private static final Map<Class<?>, Object> INSTANCES = new HashMap<>();

    private ExtensionList() {}

    public static synchronized <T> T lookupSingleton(Class<T> type) {
        Object instance = INSTANCES.get(type);
        if (instance == null) {
            if (!type.isAnnotationPresent(Extension.class)) {
                throw new IllegalStateException(type.getName() + " is not an @Extension");
            }
            try {
                instance = type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create extension " + type.getName(), e);
            }
            INSTANCES.put(type, instance);
        }
        return type.cast(instance);
    }
}
