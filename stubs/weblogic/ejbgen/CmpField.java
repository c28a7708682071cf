package weblogic.ejbgen;

/* Stand-in for the EJBGen annotation of the same name (stubs/): the members the plug-in and its stand-ins read. */
public @interface CmpField {

    Constants.Bool primkeyField() default Constants.Bool.FALSE;
}
