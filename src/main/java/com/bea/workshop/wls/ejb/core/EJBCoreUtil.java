package com.bea.workshop.wls.ejb.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.ResourceAttributes;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.apt.core.util.AptConfig;
import org.eclipse.jdt.core.IAnnotation;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;

/**
 * Where an EJB project keeps its sources, generated files and descriptors.
 */
public class EJBCoreUtil {

    /**
     * What deleteGeneratedDDs does with the generated descriptors.
     */
    public enum EjbJarHandling { MAKE_WRITEABLE, DELETE }

    private static final String EJBGEN_PACKAGE = "weblogic.ejbgen";

    private static final List<String> BEAN_ANNOTATIONS = Arrays.asList("Session", "Entity", "MessageDriven");

    /**
     * One pair per EJB source folder: [0] the folder relative to the project, [1] the full
     * workspace path of its output folder. The APT output folder is not an EJB source folder.
     */
    public static IPath[][] getEJBSrcPaths(IJavaProject project) throws JavaModelException {
        IPath aptPath = getAPTOutputFolder(project).getFullPath();
        List<IPath[]> paths = new ArrayList<IPath[]>();
        for (IClasspathEntry entry : project.getRawClasspath()) {
            if (entry.getEntryKind() == IClasspathEntry.CPE_SOURCE && !entry.getPath().equals(aptPath)) {
                IPath output = entry.getOutputLocation();
                paths.add(new IPath[] { entry.getPath().removeFirstSegments(1),
                        output != null ? output : project.getOutputLocation() });
            }
        }
        return paths.toArray(new IPath[paths.size()][]);
    }

    /**
     * The first pair of getEJBSrcPaths, or an empty array when the project has no EJB source folder.
     */
    public static IPath[] getEJBSrcPath(IJavaProject project) throws JavaModelException {
        IPath[][] paths = getEJBSrcPaths(project);
        return paths.length == 0 ? new IPath[0] : paths[0];
    }

    public static IFolder getAPTOutputFolder(IProject project) {
        return getAPTOutputFolder(JavaCore.create(project));
    }

    /**
     * The folder where APT puts the sources and files it generates.
     */
    public static IFolder getAPTOutputFolder(IJavaProject project) {
        return project.getProject().getFolder(AptConfig.getGenSrcDir(project));
    }

    public static void markGeneratedFilesAsDerived(IFolder folder) throws CoreException {
        markGeneratedFilesAsDerived(folder, Collections.<IResource>emptySet(), null);
    }

    /**
     * Marks the folder and all it holds as derived, except the resources in existing.
     */
    public static void markGeneratedFilesAsDerived(IFolder folder, final Set<IResource> existing,
            final IProgressMonitor monitor) throws CoreException {
        folder.accept(new IResourceVisitor() {
            public boolean visit(IResource resource) throws CoreException {
                if (!existing.contains(resource)) {
                    resource.setDerived(true, monitor);
                }
                return true;
            }
        });
    }

    /**
     * Deletes, or makes writeable, the generated descriptors: the derived files in META-INF of the
     * EJB source folder.
     */
    public static void deleteGeneratedDDs(IProject project, EjbJarHandling handling) throws CoreException {
        IPath[] srcPath = getEJBSrcPath(JavaCore.create(project));
        IFolder metaInf = srcPath.length == 0 ? null : project.getFolder(srcPath[0].append("META-INF"));
        if (metaInf == null || !metaInf.exists()) {
            return;
        }
        for (IResource member : metaInf.members()) {
            if (member.getType() == IResource.FILE && member.isDerived()) {
                if (handling == EjbJarHandling.DELETE) {
                    member.delete(true, null);
                } else {
                    ResourceAttributes attributes = member.getResourceAttributes();
                    attributes.setReadOnly(false);
                    member.setResourceAttributes(attributes);
                }
            }
        }
    }

    /**
     * True for a Java source whose primary type carries the weblogic.ejbgen Session, Entity or
     * MessageDriven annotation.
     */
    public static boolean isEJBGenSrc(IFile file) throws CoreException {
        IJavaElement element = JavaCore.create(file);
        IType type = element instanceof ICompilationUnit ? ((ICompilationUnit) element).findPrimaryType() : null;
        if (type != null) {
            for (IAnnotation annotation : type.getAnnotations()) {
                String[][] resolved = type.resolveType(annotation.getElementName());
                if (resolved != null && EJBGEN_PACKAGE.equals(resolved[0][0])
                        && BEAN_ANNOTATIONS.contains(resolved[0][1])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Puts a problem marker with the given severity and message on the project.
     */
    public static void createMarker(IProject project, int severity, String message) throws CoreException {
        IMarker marker = project.createMarker(IMarker.PROBLEM);
        marker.setAttribute(IMarker.SEVERITY, severity);
        marker.setAttribute(IMarker.MESSAGE, message);
    }
}
