package com.bea.workshop.wls.core;

import org.eclipse.wst.common.project.facet.core.runtime.IRuntimeComponentVersion;
import org.eclipse.wst.common.project.facet.core.runtime.RuntimeManager;

/**
 * The WLS runtime component type (declared in plugin.xml) and its versions.
 */
public final class WlsRuntimeComponentType {

    public static final String ID = "com.bea.weblogic";

    /** The property of a runtime component that holds its WLS home folder. */
    public static final String LOCATION = "location";

    public static final IRuntimeComponentVersion VERSION_9_2 =
        RuntimeManager.getRuntimeComponentType(ID).getVersion("9.2");
}
