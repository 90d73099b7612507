// Stand-in for Fabric Loader's Knot class loader: child-first, every class it defines goes through Mixin.
package net.fabricmc.loader.impl.launch;

import java.io.IOException;

final class KnotClassLoader extends ClassLoader {
    static {
        registerAsParallelCapable();
    }

    KnotClassLoader(ClassLoader parent) {
        super("knot", parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null) {
                byte[] bytes = null;
                if (!Knot.parentFirst(name)) {
                    try {
                        bytes = Knot.classBytes(name);
                    } catch (IOException e) {
                        throw new ClassNotFoundException(name, e);
                    }
                }
                if (bytes == null) {
                    return getParent().loadClass(name);
                }
                byte[] transformed = Knot.transform(name, bytes);
                type = defineClass(name, transformed, 0, transformed.length);
            }
            if (resolve) {
                resolveClass(type);
            }
            return type;
        }
    }
}
