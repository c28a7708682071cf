package weblogic.utils;

/* Stand-in for WLS's unknown-option failure (stubs/). */
public class BadOptionException extends Exception {

    public BadOptionException(String message) {
        super(message);
    }
}
