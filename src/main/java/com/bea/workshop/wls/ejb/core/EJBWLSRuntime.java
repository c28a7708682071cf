/*
 * Hands out the WebLogic-based EJB tools. Each call builds a new object: an EJBGen runner, an EJBC
 * runner, or an annotation processor made from the given annotation types and processing
 * environment. Nothing is kept between calls, so callers own what they get back.
 */
package com.bea.workshop.wls.ejb.core;

import com.bea.workshop.wls.ejb.core.apt.EJBGenAnnotationProcessor;
import com.bea.workshop.wls.ejb.core.wlsutil.EJBCRunnerImpl;
import com.bea.workshop.wls.ejb.core.wlsutil.EJBGenRunnerImpl;
import com.sun.mirror.apt.AnnotationProcessor;
import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.declaration.AnnotationTypeDeclaration;

import java.util.Set;

/**
 * WLS-based implementation of EJBRuntime.
 */
public final class EJBWLSRuntime implements IEJBRuntime {

    /* (non-Javadoc)
	 * @see com.bea.workshop.wls.ejb.core.IEJBRuntime#getEJBGenRunner()
	 */
    public IEJBGenRunner getEJBGenRunner() {
        return new EJBGenRunnerImpl();
    }

    /* (non-Javadoc)
	 * @see com.bea.workshop.wls.ejb.core.IEJBRuntime#getEJBCRunner()
	 */
    public IEJBCRunner getEJBCRunner() {
        return new EJBCRunnerImpl();
    }
    
    public AnnotationProcessor getEJBAnnotationProcessor(
            Set<AnnotationTypeDeclaration> atds,
            AnnotationProcessorEnvironment env)
    {
        // The declarations and environment are passed straight to the processor's constructor and
        // are not kept here.
        return new EJBGenAnnotationProcessor(atds, env);
    }
}
