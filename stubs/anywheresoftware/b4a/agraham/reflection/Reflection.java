// Stand-in for agraham's Reflection library: fields, methods and constructors by name on Target.
package anywheresoftware.b4a.agraham.reflection;

import java.lang.reflect.Field;

public class Reflection {
    public Object Target;

    private static Class<?>[] types(String[] names) throws ClassNotFoundException {
        Class<?>[] types = new Class<?>[names.length];
        for (int i = 0; i < names.length; i++)
            types[i] = Class.forName(names[i]);
        return types;
    }

    /** Reads a field of Target, declared in its class or a superclass, whatever its access. */
    public Object GetField(String field) throws ReflectiveOperationException {
        for (Class<?> c = Target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                return f.get(Target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(field);
    }

    public Object RunMethod(String method) throws ReflectiveOperationException {
        return Target.getClass().getMethod(method).invoke(Target);
    }

    public Object RunMethod4(String method, Object[] args, String[] types) throws ReflectiveOperationException {
        return Target.getClass().getMethod(method, types(types)).invoke(Target, args);
    }

    public Object CreateObject2(String className, Object[] args, String[] types) throws ReflectiveOperationException {
        return Class.forName(className).getConstructor(types(types)).newInstance(args);
    }
}
