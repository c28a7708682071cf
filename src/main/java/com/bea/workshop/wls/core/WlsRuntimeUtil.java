/*
 * Finds the WLS home folder of a project through its facet metadata. The first component of the
 * primary runtime whose type id equals the WLS id supplies its location property as the folder.
 */
package com.bea.workshop.wls.core;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;
import org.eclipse.wst.common.project.facet.core.runtime.IRuntime;
import org.eclipse.wst.common.project.facet.core.runtime.IRuntimeComponent;

/**
 * The WLS runtime of a project.
 */
public class WlsRuntimeUtil {

    /**
     * The WLS home folder of the project's primary runtime, or null when it has none.
     */
    public static File getWlsRuntimePath(IProject project) throws CoreException {
        IFacetedProject facetedProject = ProjectFacetsManager.create(project);
        // A project that is not faceted, or that has no primary runtime, falls through to null.
        IRuntime runtime = facetedProject == null ? null : facetedProject.getPrimaryRuntime();
        if (runtime != null) {
            for (IRuntimeComponent component : runtime.getRuntimeComponents()) {
                if (component.getRuntimeComponentType().getId().equals(WlsRuntimeComponentType.ID)) {
                    // Only the first matching WLS component counts, and the others are never
                    // looked at.
                    return new File(component.getProperty(WlsRuntimeComponentType.LOCATION));
                }
            }
        }
        return null;
    }
}
