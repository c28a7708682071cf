package weblogic.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/* Stand-in for WLS's failure that carries several errors (stubs/). */
public class ErrorCollectionException extends Exception {

    private final List<Throwable> m_errors = new ArrayList<Throwable>();

    public void add(Throwable error) {
        m_errors.add(error);
    }

    public boolean isEmpty() {
        return m_errors.isEmpty();
    }

    public Iterator<Throwable> getErrors() {
        return m_errors.iterator();
    }
}
