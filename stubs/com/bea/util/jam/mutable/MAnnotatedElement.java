package com.bea.util.jam.mutable;

/* Stand-in for JAM's editable annotated element (stubs/). */
public interface MAnnotatedElement {

    MAnnotation findOrCreateAnnotation(String typeName);
}
