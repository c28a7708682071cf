/*
 * APT factory that claims every annotation type in weblogic.ejbgen and declares no processor
 * options. It hands each request to the EJB processor of a new EJBWLSRuntime.
 */
package com.bea.workshop.wls.ejb.core.apt;

import com.bea.workshop.wls.ejb.core.EJBWLSRuntime;
import com.sun.mirror.apt.AnnotationProcessor;
import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.apt.AnnotationProcessorFactory;
import com.sun.mirror.declaration.AnnotationTypeDeclaration;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

/**
 * Hands the host the EJB processor of the WLS runtime for the weblogic.ejbgen annotations
 * (registered in plugin.xml).
 */
public class EJBGenAnnotationProcessorFactory implements AnnotationProcessorFactory {

    public Collection<String> supportedOptions() {
        return Collections.emptyList();
    }

    public Collection<String> supportedAnnotationTypes() {
        return Collections.singletonList("weblogic.ejbgen.*");
    }

    public AnnotationProcessor getProcessorFor(Set<AnnotationTypeDeclaration> atds,
            AnnotationProcessorEnvironment env) {
        // Each call makes a new runtime and passes the annotation types and environment through
        // unchanged.
        return new EJBWLSRuntime().getEJBAnnotationProcessor(atds, env);
    }
}
