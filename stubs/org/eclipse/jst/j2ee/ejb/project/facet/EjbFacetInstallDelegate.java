package org.eclipse.jst.j2ee.ejb.project.facet;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.wst.common.project.facet.core.IDelegate;
import org.eclipse.wst.common.project.facet.core.IProjectFacetVersion;

/* Stand-in for WTP J2EE's install of the EJB module facet (stubs/): it does nothing. */
public class EjbFacetInstallDelegate implements IDelegate {

    public void execute(IProject project, IProjectFacetVersion version, Object config, IProgressMonitor monitor) {
    }
}
