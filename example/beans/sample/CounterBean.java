package sample;

import weblogic.ejbgen.Session;

/** No ejbCreate method: the check warns. */
@Session(ejbName = "Counter", type = Session.Type.STATEFUL)
public class CounterBean {

    private int count;

    public int next() {
        return ++count;
    }
}
