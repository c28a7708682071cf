/*
 * Example EJBGen session bean whose remote method matches its remote JNDI name and remote file
 * generation. The checker test expects no markers on it.
 */
package sample;

import weblogic.ejbgen.Constants;
import weblogic.ejbgen.FileGeneration;
import weblogic.ejbgen.JndiName;
import weblogic.ejbgen.RemoteMethod;
import weblogic.ejbgen.Session;

@Session(ejbName = "Trader")
@JndiName(remote = "ejb/Trader")
@FileGeneration(remoteClass = Constants.Bool.TRUE, remoteHome = Constants.Bool.TRUE)
public class TraderBean {

    public void ejbCreate() {
    }

    @RemoteMethod
    public int buy(String stock, int shares) {
        return shares;
    }
}
