/*
 * Builds a class loader over every .jar in server/lib below a WLS runtime component's location
 * property. This plug-in's class loader is its parent, and it keeps the component so callers can
 * read it back. The nested Factory lets the platform adapter mechanism turn a runtime component
 * into such a loader.
 */
package com.bea.workshop.wls.core;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.wst.common.project.facet.core.runtime.IRuntimeComponent;

/**
 * A class loader over the jars in server/lib of a WLS runtime component's location.
 */
public class WlsRuntimeClassLoader extends URLClassLoader {

    private IRuntimeComponent m_component;

    public WlsRuntimeClassLoader(IRuntimeComponent component) throws MalformedURLException {
        // getJars runs before the superclass constructor, so the jar list is fixed at construction
        // and jars added later are not seen.
        super(getJars(component), WlsRuntimeClassLoader.class.getClassLoader());
        m_component = component;
    }

    public IRuntimeComponent getRuntimeComponent() {
        return m_component;
    }

    private static URL[] getJars(IRuntimeComponent component) throws MalformedURLException {
        File lib = new File(component.getProperty(WlsRuntimeComponentType.LOCATION), "server/lib");
        File[] jars = lib.listFiles((dir, name) -> name.endsWith(".jar"));
        // listFiles gives null when server/lib is missing or unreadable. The loader then has no
        // URLs and only delegates to its parent.
        URL[] urls = new URL[jars == null ? 0 : jars.length];
        for (int i = 0; i < urls.length; i++) {
            urls[i] = jars[i].toURI().toURL();
        }
        return urls;
    }

    /**
     * Adapts a WLS runtime component to its class loader (registered in plugin.xml).
     */
    public static class Factory implements IAdapterFactory {

        public <T> T getAdapter(Object adaptable, Class<T> adapterType) {
            try {
                // An adaptable that is not an IRuntimeComponent throws ClassCastException here. A
                // jar path that cannot become a URL yields null instead of a loader.
                return adapterType.cast(new WlsRuntimeClassLoader((IRuntimeComponent) adaptable));
            } catch (MalformedURLException e) {
                return null;
            }
        }

        public Class<?>[] getAdapterList() {
            return new Class<?>[] { WlsRuntimeClassLoader.class };
        }
    }
}
