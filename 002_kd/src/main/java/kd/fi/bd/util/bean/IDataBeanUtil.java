package kd.fi.bd.util.bean;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Creates beans by class name, handing their stored form to a constructor.
 */
public class IDataBeanUtil {

    private IDataBeanUtil() {
    }

    public static Class getClassByName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Class not found: " + className, e);
        }
    }

    /**
     * An instance built by the class's public one-argument constructor whose parameter type takes
     * the argument as it is; with a null argument, by the no-argument constructor.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getClassNewInstance(Class clazz, Object arg) {
        try {
            if (arg == null) {
                return (T) clazz.getConstructor().newInstance();
            }
            for (Constructor<?> constructor : clazz.getConstructors()) {
                Class<?>[] types = constructor.getParameterTypes();
                if (types.length == 1 && types[0].isInstance(arg)) {
                    return (T) constructor.newInstance(arg);
                }
            }
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new IllegalStateException("Cannot create " + clazz.getName(), cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + clazz.getName(), e);
        }
        throw new IllegalArgumentException("No public constructor of " + clazz.getName() + " takes " + arg.getClass().getName());
    }
}
