package com.bea.util.jam;

/* Stand-in for JAM's class builder (stubs/): builds the class of a name, or answers null. */
public abstract class JamClassBuilder {

    /** The service the builder was added to; set when the service is created. */
    protected JamService _ctx;

    public abstract JClass build(String packageName, String className);
}
