package com.bea.workshop.wls.ejb.core.host;

import org.junit.runners.BlockJUnit4ClassRunner;

/**
 * Runs a test class inside the platform: as loaded by the plug-in's bundle, in its class space.
 */
public class PlatformRunner extends BlockJUnit4ClassRunner {

    public PlatformRunner(Class<?> test) throws Exception {
        super(Host.start().loadClass(test.getName()));
    }
}
