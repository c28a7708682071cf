/*
 * APT processor that asks the environment, for each annotation type it was given, which
 * declarations carry it. It maps member declarations to their declaring type and runs a fresh
 * EJBChecker once on each type found.
 */
package com.bea.workshop.wls.ejb.core.apt;

import com.sun.mirror.apt.AnnotationProcessor;
import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.declaration.AnnotationTypeDeclaration;
import com.sun.mirror.declaration.Declaration;
import com.sun.mirror.declaration.MemberDeclaration;
import com.sun.mirror.declaration.TypeDeclaration;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Checks, with EJBChecker, each type that carries one of the annotation types or declares a
 * member that does.
 */
public class EJBGenAnnotationProcessor implements AnnotationProcessor {

    private Set<AnnotationTypeDeclaration> m_atds;
    private AnnotationProcessorEnvironment m_env;

    public EJBGenAnnotationProcessor(Set<AnnotationTypeDeclaration> atds,
            AnnotationProcessorEnvironment env) {
        m_atds = atds;
        m_env = env;
    }

    public void process() {
        // The LinkedHashSet drops a type reached through several annotations or members, so each
        // type is checked once. It also keeps first-seen order, so checks run in the same order
        // each time.
        Set<TypeDeclaration> types = new LinkedHashSet<TypeDeclaration>();
        for (AnnotationTypeDeclaration atd : m_atds) {
            for (Declaration declaration : m_env.getDeclarationsAnnotatedWith(atd)) {
                if (declaration instanceof TypeDeclaration) {
                    types.add((TypeDeclaration) declaration);
                } else if (declaration instanceof MemberDeclaration) {
                    types.add(((MemberDeclaration) declaration).getDeclaringType());
                }
            }
        }
        for (TypeDeclaration td : types) {
            new EJBChecker().check(td, m_env);
        }
    }
}
