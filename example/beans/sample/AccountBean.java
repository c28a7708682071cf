/*
 * Example EJBGen entity bean with a String primary key, exposed through a local JNDI name. The
 * checker test builds it and expects no markers on it.
 */
package sample;

import weblogic.ejbgen.CmpField;
import weblogic.ejbgen.Constants;
import weblogic.ejbgen.Entity;
import weblogic.ejbgen.FileGeneration;
import weblogic.ejbgen.JndiName;
import weblogic.ejbgen.LocalMethod;

@Entity(ejbName = "Account")
@JndiName(local = "ejb/Account")
@FileGeneration(localClass = Constants.Bool.TRUE)
public abstract class AccountBean {

    public String ejbCreate(String id) {
        setId(id);
        // A CMP entity bean's ejbCreate returns null because the container builds the key from the
        // primary key CMP field.
        return null;
    }

    public void ejbPostCreate(String id) {
    }

    @CmpField(primkeyField = Constants.Bool.TRUE)
    @LocalMethod
    public abstract String getId();

    public abstract void setId(String id);
}
