/*
 * Part of the stand-in host: the plug-in's class loader. Classes of the plug-in's own packages
 * (org.obredor.atlaskerb.*) are defined here, child-first: from this loader's URLs, else from the
 * bytes the parent finds for them. Everything else is asked of the parent (the host's classes)
 * first, then of this loader's URLs (the plug-in's libraries). Set as the JVM's system class
 * loader (-Djava.system.class.loader=standin.PluginClassLoader), it gives tests the arrangement
 * the running host has: plug-in and test classes here, the host's classes in the parent.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;

public class PluginClassLoader extends URLClassLoader {

    static {
        registerAsParallelCapable();
    }

    public static final String PLUGIN_PACKAGE_PREFIX = "org.obredor.atlaskerb.";

    /** The form the JVM calls when this is the system class loader. */
    public PluginClassLoader(ClassLoader parent) {
        this(new URL[0], parent);
    }

    public PluginClassLoader(URL[] urls, ClassLoader parent) {
        super("atlaskerb-plugin", urls, parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!name.startsWith(PLUGIN_PACKAGE_PREFIX)) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                try {
                    c = findClass(name);
                } catch (ClassNotFoundException e) {
                    c = defineFromParent(name);
                }
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }

    private Class<?> defineFromParent(String name) throws ClassNotFoundException {
        String path = name.replace('.', '/') + ".class";
        URL url = getParent() == null ? null : getParent().getResource(path);
        if (url == null) {
            throw new ClassNotFoundException(name);
        }
        try (InputStream in = url.openStream()) {
            byte[] bytes = in.readAllBytes();
            int dot = name.lastIndexOf('.');
            String pkg = name.substring(0, dot);
            if (getDefinedPackage(pkg) == null) {
                try {
                    definePackage(pkg, null, null, null, null, null, null, null);
                } catch (IllegalArgumentException alreadyDefined) {
                    // Another thread defined it first.
                }
            }
            return defineClass(name, bytes, 0, bytes.length, new ProtectionDomain(codeSource(url, path), null, this, null));
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }

    /** The class file's directory or jar as its code source. */
    private static CodeSource codeSource(URL url, String path) throws IOException {
        URL location;
        if ("jar".equals(url.getProtocol())) {
            location = ((JarURLConnection) url.openConnection()).getJarFileURL();
        } else {
            String s = url.toString();
            location = new URL(s.substring(0, s.length() - path.length()));
        }
        return new CodeSource(location, (Certificate[]) null);
    }
}
