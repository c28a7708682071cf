package com.bea.workshop.wls.ejb.core;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.Plugin;

/**
 * The activator of the EJB core plug-in, and its messages.
 */
public class EJBProjectCorePlugin extends Plugin {

    private static EJBProjectCorePlugin plugin;

    public EJBProjectCorePlugin() {
        plugin = this;
    }

    public static EJBProjectCorePlugin getDefault() {
        return plugin;
    }

    /**
     * The message of the given key, with {0}, {1}, ... filled from args.
     */
    public static String getString(String key, Object[] args) {
        ResourceBundle bundle = ResourceBundle.getBundle(EJBProjectCorePlugin.class.getName() + "Resources");
        return MessageFormat.format(bundle.getString(key), args);
    }
}
