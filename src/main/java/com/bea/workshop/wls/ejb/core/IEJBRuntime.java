package com.bea.workshop.wls.ejb.core;

import com.sun.mirror.apt.AnnotationProcessor;
import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.declaration.AnnotationTypeDeclaration;

import java.util.Set;

/**
 * The EJB tools of a server runtime: the EJBGen and ejbc runners and the APT processor that
 * checks the EJB bean classes.
 */
public interface IEJBRuntime {

    IEJBGenRunner getEJBGenRunner();

    IEJBCRunner getEJBCRunner();

    AnnotationProcessor getEJBAnnotationProcessor(
            Set<AnnotationTypeDeclaration> atds,
            AnnotationProcessorEnvironment env);
}
