/*
 * Boots Equinox once per JVM through EclipseStarter, over a new temporary directory that holds the
 * workspace and configuration areas. Every class path entry whose manifest declares a
 * Bundle-SymbolicName is installed in place, along with a generated empty org.apache.ant bundle.
 * Start is synchronized and keeps the plug-in's bundle in a static field, so later calls return it
 * without booting again. Callers load test and example classes through that bundle so they see the
 * plug-in's classes.
 */
package com.bea.workshop.wls.ejb.core.host;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;

/**
 * Starts the headless platform in this JVM, once, over a new workspace, with every bundle of the
 * class path installed: the plug-in and its test fragment among them.
 */
public final class Host {

    /**
     * Set by the first start call. A non-null value means the platform is already running.
     */
    private static Bundle plugin;

    /**
     * Returns the plug-in's bundle, to load classes in its class space.
     */
    public static synchronized Bundle start() throws Exception {
        if (plugin == null) {
            // A fresh directory on each boot, so every JVM begins with an empty workspace.
            Path work = Files.createTempDirectory("ejb-host");
            // jdt.apt.core requires an org.apache.ant bundle, which it never uses
            Path ant = Files.createDirectories(work.resolve("ant/META-INF"));
            Files.writeString(ant.resolve("MANIFEST.MF"), "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\n"
                    + "Bundle-SymbolicName: org.apache.ant\nBundle-Version: 1.10.18\n");
            // The reference:file: form installs a bundle from its location without copying it. The
            // first entry is the directory that holds the generated ant manifest.
            StringBuilder bundles = new StringBuilder("reference:file:" + ant.getParent());
            // Maven Surefire puts the test class path in surefire.test.class.path; java.class.path
            // is used only when that property is absent.
            String classpath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
            for (String entry : classpath.split(File.pathSeparator)) {
                String name = getSymbolicName(new File(entry));
                // Entries without a symbolic name are plain jars and are skipped. The
                // org.eclipse.osgi framework is already running as the system bundle, so it is not
                // installed again. A header such as "org.eclipse.osgi; singleton:=true" still
                // matches startsWith.
                if (name != null && !name.startsWith("org.eclipse.osgi")) {
                    bundles.append(",reference:file:").append(entry);
                    // The Felix SCR bundle gets start level 1 and is marked to start so
                    // declarative services run; every other bundle is only installed.
                    bundles.append(name.startsWith("org.apache.felix.scr") ? "@1:start" : "");
                }
            }
            Map<String, String> properties = new HashMap<String, String>();
            properties.put("osgi.bundles", bundles.toString());
            properties.put("osgi.instance.area", work.resolve("workspace").toUri().toString());
            properties.put("osgi.configuration.area", work.resolve("configuration").toUri().toString());
            // eclipse.ignoreApp makes startup run no application. osgi.noShutdown keeps the
            // framework alive after startup returns.
            properties.put("eclipse.ignoreApp", "true");
            properties.put("osgi.noShutdown", "true");
            // The system bundle exports the JUnit packages from the class path. Test classes
            // loaded by the plug-in's bundle then see the same JUnit classes as the runner, so
            // their annotations are recognised.
            properties.put("org.osgi.framework.system.packages.extra",
                    "org.junit,org.junit.runner,org.junit.runners,org.junit.runners.model");
            EclipseStarter.setInitialProperties(properties);
            // Every installed bundle is checked; if several carry the plug-in's name the last
            // wins, and if none does the result is null.
            for (Bundle bundle : EclipseStarter.startup(new String[0], null).getBundles()) {
                if ("com.bea.workshop.wls.ejb.core".equals(bundle.getSymbolicName())) {
                    plugin = bundle;
                }
            }
        }
        return plugin;
    }

    /**
     * A directory entry is read through its META-INF/MANIFEST.MF, and a .jar through its jar
     * manifest. Anything else, or a missing manifest or header, gives null. The returned value is
     * the raw header, directives included.
     */
    private static String getSymbolicName(File entry) throws IOException {
        Manifest manifest = null;
        File file = new File(entry, "META-INF/MANIFEST.MF");
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                manifest = new Manifest(in);
            }
        } else if (entry.getName().endsWith(".jar")) {
            try (JarFile jar = new JarFile(entry)) {
                manifest = jar.getManifest();
            }
        }
        return manifest == null ? null : manifest.getMainAttributes().getValue("Bundle-SymbolicName");
    }
}
