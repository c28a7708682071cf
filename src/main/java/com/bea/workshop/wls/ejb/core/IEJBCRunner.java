package com.bea.workshop.wls.ejb.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Compiles the EJB module of a project.
 */
public interface IEJBCRunner {

    void executeEJBC(IProject project, IProgressMonitor monitor) throws CoreException;
}
