package com.bea.util.jam;

import java.util.ArrayList;
import java.util.List;

/* Stand-in for JAM's service parameters (stubs/): the class builders. */
public class JamServiceParams {

    final List<JamClassBuilder> m_builders = new ArrayList<JamClassBuilder>();

    public void addClassBuilder(JamClassBuilder builder) {
        m_builders.add(builder);
    }
}
