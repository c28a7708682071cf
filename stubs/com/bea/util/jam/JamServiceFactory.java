package com.bea.util.jam;

/* Stand-in for JAM's service factory (stubs/). */
public class JamServiceFactory {

    private static final JamServiceFactory INSTANCE = new JamServiceFactory();

    public static JamServiceFactory getInstance() {
        return INSTANCE;
    }

    public JamServiceParams createServiceParams() {
        return new JamServiceParams();
    }

    public JamService createService(JamServiceParams params) {
        return new JamService(params);
    }
}
