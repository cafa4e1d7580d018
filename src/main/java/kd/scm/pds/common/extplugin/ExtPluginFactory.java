/*
 * Looks up extension plug-in classes by name in extplugin.properties and creates a fresh instance
 * of each through its no-argument constructor. getExtPluginInstancesSingle does the lookup, and
 * getExtPluginInstanceSingle keeps only the first result. executeExtplugin runs the results that
 * are IExtPluginHandler on one context. The registry is read again on every lookup, so no
 * instances or settings are kept between calls.
 */
package kd.scm.pds.common.extplugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import kd.bos.logging.BizLog;

/**
 * Creates the extension plug-ins registered by name in the classpath resource
 * {@code extplugin.properties} (each value: class names separated by commas).
 */
public class ExtPluginFactory {

    private static final ExtPluginFactory INSTANCE = new ExtPluginFactory();

    /** @return the factory */
    public static ExtPluginFactory getInstance() {
        return INSTANCE;
    }

    /**
     * New instances of the classes registered under a name, in order; when none are registered,
     * of defaultClassName unless it is null.
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> getExtPluginInstancesSingle(String name, String defaultClassName) {
        // The default applies only when the name is absent. A name present with an empty value
        // yields no instances, and "a.B, ,c.D" yields instances of a.B and c.D.
        String classNames = loadRegistry().getProperty(name, defaultClassName == null ? "" : defaultClassName);
        List<T> instances = new ArrayList<>();
        for (String className : classNames.split(",")) {
            if (!className.isBlank()) {
                // The cast is unchecked, so a class of the wrong type fails only where the caller
                // uses the element.
                instances.add((T) newInstance(className.trim()));
            }
        }
        return instances;
    }

    /** A new instance of the first class registered under a name, or null. */
    public Object getExtPluginInstanceSingle(String name) {
        List<Object> instances = getExtPluginInstancesSingle(name, null);
        return instances.isEmpty() ? null : instances.get(0);
    }

    /**
     * Runs the handlers registered under a name; unless isThrowException, a failing handler is
     * logged and the next one runs.
     */
    public static void executeExtplugin(String name, ExtPluginContext context, boolean isThrowException) {
        // The plug-ins are created outside the try, so a missing or failing class always throws
        // IllegalStateException, whatever isThrowException says.
        for (Object plugin : INSTANCE.getExtPluginInstancesSingle(name, null)) {
            if (!(plugin instanceof IExtPluginHandler)) {
                continue;
            }
            try {
                ((IExtPluginHandler) plugin).process(context);
            } catch (RuntimeException e) {
                if (isThrowException) {
                    throw e;
                }
                BizLog.log("extplugin " + name + "--" + plugin.getClass().getName() + "--" + e);
            }
        }
    }

    private static Properties loadRegistry() {
        Properties registry = new Properties();
        try (InputStream in = ExtPluginFactory.class.getClassLoader().getResourceAsStream("extplugin.properties")) {
            // A missing resource leaves the registry empty, so every lookup falls back to its
            // default.
            if (in != null) {
                registry.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return registry;
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }
}
