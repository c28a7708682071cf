package weblogic.ejbgen;

/* Stand-in for the EJBGen annotation of the same name (stubs/): the members the plug-in and its stand-ins read. */
public @interface JarSettings {

    enum CreateTables { DISABLED, CREATE_ONLY, DROP_AND_CREATE }

    CreateTables createTables() default CreateTables.DISABLED;

    String disableWarning() default "";

    String ejbClientJar() default "";

    Constants.Bool enableBeanClassRedeploy() default Constants.Bool.FALSE;
}
