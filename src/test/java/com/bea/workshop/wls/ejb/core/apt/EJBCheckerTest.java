/*
 * Platform tests that build EJB projects with APT enabled and compare the APT problem markers on
 * each bean source with the expected messages. Expected entries are written as a severity plus a
 * message key and resolved through the checker's resource bundle. Both sides are sorted, so marker
 * order does not matter and the message wording can change freely.
 */
package com.bea.workshop.wls.ejb.core.apt;

import static org.junit.Assert.assertEquals;

import com.bea.workshop.wls.ejb.core.host.EJBProjects;
import com.bea.workshop.wls.ejb.core.host.PlatformRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PlatformRunner.class)
public class EJBCheckerTest {

    /**
     * The bundle is named by EJBChecker's class name plus Resources and turns message keys into
     * the texts the markers carry.
     */
    private static final ResourceBundle MESSAGES = ResourceBundle.getBundle(EJBChecker.class.getName() + "Resources");

    @Test
    public void buildChecksTheBeans() throws Exception {
        // The example beans get the EJB facet and a WLS runtime. Only CounterBean, which has no
        // ejbCreate, is expected to get a warning.
        IProject project = EJBProjects.create("checked", new File("example/beans"), new HashMap<String, String>(), true);
        assertEquals(expect("warning ejb.ejbCreate"), check(project, "sample/CounterBean.java"));
        assertEquals(expect(), check(project, "sample/TraderBean.java"));
        assertEquals(expect(), check(project, "sample/AccountBean.java"));
    }

    @Test
    public void rulesMarkTheirBeans() throws Exception {
        File beans = EJBProjects.sources(
            "package p; import weblogic.ejbgen.*;\n@Entity(ejbName = \"E\") public class NoKey { public void ejbCreate() {} }",
            "package p; import weblogic.ejbgen.*;\npublic class Exposed { @RemoteMethod public void r() {} @LocalMethod public void l() {} }",
            "package p; import weblogic.ejbgen.*;\n@MessageDriven(ejbName = \"M\") @JarSettings(disableWarning = \"W\")\n"
                + "@FileGeneration(remoteClass = Constants.Bool.TRUE) public class Mismatch {}");
        // This project has no facet and no WLS runtime, so the beans are checked through their
        // annotations alone.
        IProject project = EJBProjects.create("rules", beans, new HashMap<String, String>(), false);
        assertEquals(expect("error ejb.noPK", "warning ejb.ejbCreateAndPostCreate"), check(project, "p/NoKey.java"));
        // a type is checked for the annotated members it declares
        assertEquals(expect("warning ejb.noRemoteIface", "warning ejb.noLocalIface", "warning ejb.noRemoteJNDI", "warning ejb.noLocalJNDI"),
            check(project, "p/Exposed.java"));
        // A message-driven bean asking for a remote class is expected to get an error, and its
        // JarSettings a warning.
        assertEquals(expect("error ejb.remoteMustMatch", "warning ejb.jarSettings"), check(project, "p/Mismatch.java"));
    }

    /** The severities and messages of the check's markers on the source, sorted. */
    private static List<String> check(IProject project, String source) throws Exception {
        List<String> found = new ArrayList<String>();
        // Only APT compile problem markers on the file itself count, including subtypes of that
        // type but not markers on other resources.
        for (IMarker marker : project.getFile("ejbModule/" + source).findMarkers(
                "org.eclipse.jdt.apt.core.compile.problem", true, IResource.DEPTH_ZERO)) {
            // A marker without a severity reads as 0, which is not SEVERITY_ERROR, so it counts as
            // a warning.
            found.add((marker.getAttribute(IMarker.SEVERITY, 0) == IMarker.SEVERITY_ERROR ? "error " : "warning ")
                    + marker.getAttribute(IMarker.MESSAGE, ""));
        }
        Collections.sort(found);
        return found;
    }

    /** "severity key" to "severity message", sorted. */
    private static List<String> expect(String... keys) {
        List<String> expected = new ArrayList<String>();
        for (String key : keys) {
            // For example, "warning ejb.ejbCreate" splits into "warning" and the key and gives
            // "warning " plus the bundle text. A key with a space would be cut short.
            String[] parts = key.split(" ");
            expected.add(parts[0] + " " + MESSAGES.getString(parts[1]));
        }
        Collections.sort(expected);
        return expected;
    }
}
