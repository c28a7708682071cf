package com.bea.workshop.wls.ejb.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Generates the deployment descriptors of an EJB project.
 */
public interface IEJBGenRunner {

    void executeEJBGen(IProject project, IProgressMonitor monitor) throws CoreException;
}
