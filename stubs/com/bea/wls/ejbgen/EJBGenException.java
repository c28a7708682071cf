package com.bea.wls.ejbgen;

/* Stand-in for EJBGen's failure (stubs/). */
public class EJBGenException extends Exception {

    public EJBGenException(String message) {
        super(message);
    }
}
