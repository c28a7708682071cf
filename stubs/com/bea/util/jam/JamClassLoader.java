package com.bea.util.jam;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/* Stand-in for JAM's class loader (stubs/): asks the builders in turn, and keeps what it loaded. */
public class JamClassLoader {

    private final List<JamClassBuilder> m_builders;
    private final Map<String, JClass> m_classes = new HashMap<String, JClass>();

    JamClassLoader(List<JamClassBuilder> builders) {
        m_builders = builders;
    }

    public JClass loadClass(String name) {
        JClass loaded = m_classes.get(name);
        if (loaded == null) {
            int dot = name.lastIndexOf('.');
            for (int i = 0; loaded == null && i < m_builders.size(); i++) {
                loaded = m_builders.get(i).build(dot < 0 ? "" : name.substring(0, dot), name.substring(dot + 1));
            }
            loaded = loaded != null ? loaded : new JClass(name);
            m_classes.put(name, loaded);
        }
        return loaded;
    }
}
