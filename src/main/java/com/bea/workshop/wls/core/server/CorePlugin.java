/*
 * Factory methods for error statuses tagged with the WLS core plug-in id. The shorter overloads
 * default the throwable to null and the code to 0.
 */
package com.bea.workshop.wls.core.server;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

/**
 * The statuses of the WLS core.
 */
public class CorePlugin {

    public static final String PLUGIN_ID = "com.bea.workshop.wls.core";

    public static IStatus createErrorStatus(String message) {
        return createErrorStatus(message, null);
    }

    public static IStatus createErrorStatus(String message, Throwable t) {
        return createErrorStatus(message, t, 0);
    }

    public static IStatus createErrorStatus(String message, Throwable t, int code) {
        return new Status(IStatus.ERROR, PLUGIN_ID, code, message, t);
    }

    /**
     * Code 0 and no exception. The multi-status takes its severity from the highest severity among
     * its children.
     */
    public static IStatus createMultiStatus(String message, IStatus[] children) {
        return new MultiStatus(PLUGIN_ID, 0, children, message, null);
    }
}
