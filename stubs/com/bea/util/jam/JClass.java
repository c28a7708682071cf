package com.bea.util.jam;

import com.bea.util.jam.mutable.MAnnotatedElement;
import com.bea.util.jam.mutable.MAnnotation;

import java.util.HashMap;
import java.util.Map;

/*
 * Stand-in for JAM's class model (stubs/): a class name and the annotations a builder put on it.
 * A class that no builder knows is returned with its name alone.
 */
public class JClass implements MAnnotatedElement {

    private final String m_name;
    private final Map<String, MAnnotation> m_annotations = new HashMap<String, MAnnotation>();

    public JClass(String name) {
        m_name = name;
    }

    public String getQualifiedName() {
        return m_name;
    }

    /** The annotation of the given type name, or null. */
    public MAnnotation getAnnotation(String typeName) {
        return m_annotations.get(typeName);
    }

    public MAnnotation findOrCreateAnnotation(String typeName) {
        MAnnotation annotation = m_annotations.get(typeName);
        if (annotation == null) {
            annotation = new MAnnotation();
            m_annotations.put(typeName, annotation);
        }
        return annotation;
    }
}
