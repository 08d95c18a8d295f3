/*
 * Builds objects by reflection and fills their constructor parameters: a Context comes from the
 * weak reference set by initialize, an IFilesystem is the Filesystem singleton, and any other type
 * is resolved through inject. inject keeps one cached instance per class, while create builds a
 * fresh object each call, though its dependencies still come from the cache. initialize must run
 * before any class taking a Context is built, or that argument is passed as null after an error
 * log. Every creation failure surfaces as an IllegalStateException.
 */
package dorberix.anoclite.utility;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import dorberix.anoclite.filesystem.Filesystem;
import dorberix.anoclite.filesystem.IFilesystem;
import dorberix.anoclite.utility.logger.ILogger;
import dorberix.anoclite.utility.logger.LogManager;

public class Injector {

    private static final ILogger logger = LogManager.getLogger();
    /**
     * Null until initialize runs; each later call replaces it.
     */
    private static WeakReference<Context> contextWeakReference;
    /**
     * Synchronized so the unlocked first read in inject can safely run alongside a put.
     */
    private static final Map<Class<?>, Object> instanceMap = Collections.synchronizedMap(new HashMap<>());

    public static <T> T create(Class<T> clazz) {
        return createInstance(clazz);
    }

    private static <T> T createInstance(Class<T> clazz) {
        try {
            logger.info("[createInstance] Create " + clazz.getName());
            Constructor<?>[] constructors = clazz.getDeclaredConstructors();
            // Only the first declared constructor is used, and the reflection API gives no fixed
            // order when several exist. A type with no constructors, such as an interface, fails
            // here and becomes an IllegalStateException.
            Constructor<?> constructor = constructors[0];
            constructor.setAccessible(true); // Allow access to private constructors.
            Class<?>[] parameterTypes = constructor.getParameterTypes();
            Object[] args = new Object[parameterTypes.length];

            logger.info("[createInstance] -> Start constructor " + clazz.getName() + ".");

            for (int i = 0; i < parameterTypes.length; i++) {
                logger.info("[createInstance] -- Arg: " + parameterTypes[i].getName());
                if (parameterTypes[i] == Context.class) {
                    Context context = contextWeakReference != null ? contextWeakReference.get() : null;

                    if (context != null) {
                        args[i] = context;  // Inject Context dynamically
                    } else {
                        logger.error("[createInstance] Context reference is null. Make sure to initialize Injector with a valid context.");
                    }
                } else if (parameterTypes[i] == IFilesystem.class) {
                    args[i] = Filesystem.getInstance();
                } else {
                    // Dependencies resolved here are shared cached instances, even when the outer
                    // object comes from create.
                    args[i] = inject(parameterTypes[i]);  // Recursively inject dependencies
                }
            }

            logger.info("[createInstance] <- Stop constructor: " + clazz.getName() + ".");

            return (T) constructor.newInstance(args);
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException("Could not create " + clazz.getName(), e);
        }
    }

    public static void initialize(Context context) {
        // Keeps the application context rather than the passed one, so the reference does not pin
        // an activity.
        contextWeakReference = new WeakReference<>(context.getApplicationContext());
    }

    public static <T> T inject(Class<T> clazz) {
        // The first read takes only the map's own lock; the second read inside the class lock
        // prevents creating the same class twice.
        Object instance = instanceMap.get(clazz);
        if (instance == null) {
            synchronized (Injector.class) {
                instance = instanceMap.get(clazz);
                if (instance == null) {
                    instance = createInstance(clazz);
                    // Only a successfully built instance is stored, so a failed creation leaves no
                    // entry and a later call tries again.
                    instanceMap.put(clazz, instance);
                }
            }
        }
        return (T) instance;
    }
}
