package com.bea.util.jam.mutable;

import com.bea.util.jam.JClass;

import java.util.HashMap;
import java.util.Map;

/* Stand-in for JAM's editable annotation (stubs/): its values by member name. */
public class MAnnotation {

    private final Map<String, Object> m_values = new HashMap<String, Object>();

    public void setSimpleValue(String name, Object value, JClass type) {
        m_values.put(name, value);
    }

    /** The value set for the member, or null. */
    public Object getValue(String name) {
        return m_values.get(name);
    }
}
