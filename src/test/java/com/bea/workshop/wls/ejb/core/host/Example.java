/*
 * Starts the headless platform, loads this same class again through the plug-in's bundle and
 * invokes its run method reflectively, so that run executes in the plug-in's class space. Run
 * turns the arguments into project settings, creates a workspace project from the bean folder and
 * runs EJBGen and then EJBC on it through an EJBWLSRuntime. It then prints any failure status, the
 * project's problem markers and its descriptors. Last, it prints the files that appeared in bin
 * after EJBGen ran. A failure in either runner is printed rather than thrown, so the reports that
 * follow are still produced.
 */
package com.bea.workshop.wls.ejb.core.host;

import com.bea.workshop.wls.ejb.core.EJBWLSRuntime;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.adaptor.EclipseStarter;

/**
 * The example: makes a workspace EJB project of a folder of bean sources, builds it and publishes
 * it as the host does, and prints what came of it.
 * Arguments: FOLDER [key=value ...], the settings as EJBProjects.create takes them.
 */
public class Example {

    /**
     * Indexed by a marker's severity attribute, whose Eclipse constants are 0 for info, 1 for
     * warning and 2 for error.
     */
    private static final String[] SEVERITIES = { "INFO", "WARNING", "ERROR" };

    public static void main(String[] args) throws Exception {
        int exit = 0;
        try {
            // The cast to Object makes the whole argument array the single parameter of run
            // instead of spreading it as varargs. An exception thrown inside run arrives wrapped
            // in InvocationTargetException; only its cause is printed, and the exit code becomes
            // 1.
            Host.start().loadClass(Example.class.getName()).getMethod("run", String[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            e.getCause().printStackTrace();
            exit = 1;
        }
        // Stops the framework that Host.start left running before the JVM exits with the chosen
        // code.
        EclipseStarter.shutdown();
        System.exit(exit);
    }

    public static void run(String[] args) throws Exception {
        Map<String, String> settings = new LinkedHashMap<String, String>();
        // Index 0 is the bean folder, so settings start at index 1. The split limit of 2 keeps
        // later '=' in the value: "ejbc.flags=-a=b" gives key "ejbc.flags" and value "-a=b". An
        // argument with no '=' yields one element, and setting[1] throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 1; i < args.length; i++) {
            String[] setting = args[i].split("=", 2);
            settings.put(setting[0], setting[1]);
        }
        IProject project = EJBProjects.create("example", new File(args[0]), settings, true);
        Path output = project.getFolder("bin").getLocation().toFile().toPath();
        // First snapshot of bin. It stays in use if EJBGen throws before the snapshot is taken
        // again.
        List<Path> compiled = EJBProjects.list(output);
        EJBWLSRuntime runtime = new EJBWLSRuntime();
        try {
            runtime.getEJBGenRunner().executeEJBGen(project, null);
            // Taken again after EJBGen, so the final listing shows only what EJBC added, not
            // EJBGen's copies.
            compiled = EJBProjects.list(output);
            runtime.getEJBCRunner().executeEJBC(project, null);
        } catch (CoreException e) {
            System.out.println("Failed: " + e.getStatus().getMessage());
            for (IStatus child : e.getStatus().getChildren()) {
                System.out.println("  " + child.getMessage());
            }
        }
        System.out.println("Problem markers:");
        for (IMarker marker : project.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE)) {
            // A marker without a severity attribute defaults to 0 and prints as INFO.
            System.out.println("  " + SEVERITIES[marker.getAttribute(IMarker.SEVERITY, 0)] + " "
                    + marker.getResource().getFullPath() + ": " + marker.getAttribute(IMarker.MESSAGE, ""));
        }
        if (project.getFolder("ejbModule/META-INF").exists()) {
            // Each member is cast to IFile, so a subfolder inside META-INF would throw
            // ClassCastException.
            for (IResource descriptor : project.getFolder("ejbModule/META-INF").members()) {
                System.out.println("Descriptor " + descriptor.getProjectRelativePath() + ":");
                System.out.println(EJBProjects.read((IFile) descriptor));
            }
        }
        System.out.println("Placed by EJBC in bin:");
        for (Path file : EJBProjects.list(output)) {
            if (!compiled.contains(file)) {
                System.out.println("  " + output.relativize(file));
            }
        }
    }
}
