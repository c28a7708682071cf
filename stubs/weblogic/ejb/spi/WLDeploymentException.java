package weblogic.ejb.spi;

/* Stand-in for WLS's EJB deployment failure (stubs/). */
public class WLDeploymentException extends Exception {

    public WLDeploymentException(String message, Throwable embedded) {
        super(message, embedded);
    }

    public Throwable getEmbeddedThrowable() {
        return getCause();
    }
}
