/*
 * Wraps messages and throwables in IStatus objects and writes them to the log of the bundle that
 * the status's plug-in id names. Debug messages go in at INFO level, and only in platform debug
 * mode. Exceptions go in at ERROR level with the throwable's localized message.
 */
package com.bea.workshop.common.util.logging;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;

/**
 * Writes to the platform log of a plug-in.
 */
public class LoggingService {

    /**
     * Logged only when the platform runs in debug mode.
     */
    public static void logDebug(String pluginId, String message) {
        if (Platform.inDebugMode()) {
            log(new Status(IStatus.INFO, pluginId, message));
        }
    }

    public static void logException(String pluginId, Throwable t) {
        log(new Status(IStatus.ERROR, pluginId, t.getLocalizedMessage(), t));
    }

    public static void logException(Plugin plugin, Throwable t) {
        logException(plugin.getBundle().getSymbolicName(), t);
    }

    /**
     * Logs exactly as logException does, with no extra handling for a fatal error.
     */
    public static void logFatal(Plugin plugin, Throwable t) {
        logException(plugin, t);
    }

    private static void log(IStatus status) {
        Platform.getLog(Platform.getBundle(status.getPlugin())).log(status);
    }
}
