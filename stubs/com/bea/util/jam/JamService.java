package com.bea.util.jam;

/* Stand-in for JAM's service (stubs/): the class loader over the builders of its parameters. */
public class JamService {

    private final JamClassLoader m_loader;

    JamService(JamServiceParams params) {
        m_loader = new JamClassLoader(params.m_builders);
        for (JamClassBuilder builder : params.m_builders) {
            builder._ctx = this;
        }
    }

    public JamClassLoader getClassLoader() {
        return m_loader;
    }
}
