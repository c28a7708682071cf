package com.bea.workshop.common.util.jdt;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaModelException;

/**
 * The class path of a Java project, in file system terms.
 */
public class ClasspathUtil {

    /**
     * The project's resolved class path as file system paths: its libraries and the output folders
     * of its source entries. The list is the caller's to add to.
     */
    public static List<IPath> createClasspath(IJavaProject project) throws JavaModelException {
        IWorkspaceRoot root = project.getProject().getWorkspace().getRoot();
        List<IPath> paths = new ArrayList<IPath>();
        for (IClasspathEntry entry : project.getResolvedClasspath(true)) {
            IPath path = entry.getPath();
            if (entry.getEntryKind() == IClasspathEntry.CPE_SOURCE) {
                path = entry.getOutputLocation() != null ? entry.getOutputLocation() : project.getOutputLocation();
            }
            IResource resource = root.findMember(path);
            IPath location = resource != null ? resource.getLocation() : path;
            if (!paths.contains(location)) {
                paths.add(location);
            }
        }
        return paths;
    }

    /**
     * The paths joined with the platform's path separator.
     */
    public static String createClasspathString(List<IPath> paths) {
        StringBuilder classpath = new StringBuilder();
        for (IPath path : paths) {
            if (classpath.length() > 0) {
                classpath.append(File.pathSeparatorChar);
            }
            classpath.append(path.toOSString());
        }
        return classpath.toString();
    }
}
