package org.eclipse.jst.j2ee.ejb.componentcore.util;

import java.io.ByteArrayInputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.wst.common.componentcore.internal.ArtifactEditModel;

/*
 * Stand-in for WTP J2EE's edit of an EJB module (stubs/): the deployment descriptor is the file
 * META-INF/ejb-jar.xml of the project's first source folder.
 */
public class EJBArtifactEdit {

    private final IProject m_project;

    /**
     * Both flags are ignored in this stub, whereas in WTP the first chooses read-only or writable
     * access to the edit model.
     */
    public EJBArtifactEdit(IProject project, boolean forRead, boolean forCreate) {
        m_project = project;
    }

    public Object getAdapter(Class<?> type) {
        return type == ArtifactEditModel.ADAPTER_TYPE ? new ArtifactEditModel() : null;
    }

    public IFile getDeploymentDescriptorResource() {
        return getDescriptor(m_project);
    }

    /**
     * Saves nothing in this stub, unlike WTP's ArtifactEdit, whose save writes the edit model's
     * resources.
     */
    public void save(IProgressMonitor monitor) {
    }

    public void dispose() {
    }

    /** Writes a default ejb-jar.xml of the given version (21 for 2.1), with no bean. */
    public static void createDeploymentDescriptor(IProject project, int version) throws CoreException {
        String text = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ejb-jar version=\"" + version / 10 + "." + version % 10
                + "\">\n  <enterprise-beans/>\n</ejb-jar>\n";
        IFile descriptor = getDescriptor(project);
        if (descriptor.exists()) {
            descriptor.setContents(new ByteArrayInputStream(text.getBytes()), true, false, null);
        } else {
            descriptor.create(new ByteArrayInputStream(text.getBytes()), true, null);
        }
    }

    private static IFile getDescriptor(IProject project) {
        try {
            for (IClasspathEntry entry : JavaCore.create(project).getRawClasspath()) {
                if (entry.getEntryKind() == IClasspathEntry.CPE_SOURCE) {
                    return project.getFolder(entry.getPath().removeFirstSegments(1)).getFile("META-INF/ejb-jar.xml");
                }
            }
        } catch (CoreException e) {
            // no class path: the project's own META-INF
        }
        return project.getFile("META-INF/ejb-jar.xml");
    }
}
