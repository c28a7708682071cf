package weblogic.ejbgen;

/* Stand-in for the EJBGen annotation of the same name (stubs/): the members the plug-in and its stand-ins read. */
public @interface LocalMethod {
}
