package com.bea.wls.ejbgen;

import com.bea.util.jam.JClass;

/* Stand-in for EJBGen's input of one class (stubs/). */
public class GeneratedFileInfo {

    private final JClass m_class;

    public GeneratedFileInfo(JClass jclass) {
        m_class = jclass;
    }

    public JClass getJClass() {
        return m_class;
    }
}
