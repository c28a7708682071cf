/*
 * Reports whether a project has the jst.ejb facet installed, in any version.
 */
package com.bea.workshop.wls.ejb.core.feature;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;

/**
 * The EJB module facet of a project.
 */
public class EJBFacet {

    public static final String ID = "jst.ejb";

    public static boolean isInstalled(IProject project) throws CoreException {
        IFacetedProject facetedProject = ProjectFacetsManager.create(project);
        // create gives null for a project with no facet metadata, and such a project counts as not
        // having the facet.
        return facetedProject != null
                && facetedProject.hasProjectFacet(ProjectFacetsManager.getProjectFacet(ID));
    }
}
