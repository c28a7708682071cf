/*
 * Runs inside the platform through PlatformRunner and exercises the EJBC step after EJBGen on
 * workspace projects built from example/beans or from empty sources. Success is judged by the
 * files EJBC leaves in bin, and failure by the status of the CoreException the runners throw. The
 * platform and its workspace are started once per JVM, so each test uses its own project names to
 * avoid clashing with projects left by other tests.
 */
package com.bea.workshop.wls.ejb.core.wlsutil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bea.workshop.wls.ejb.core.EJBProjectCorePlugin;
import com.bea.workshop.wls.ejb.core.EJBWLSRuntime;
import com.bea.workshop.wls.ejb.core.host.EJBProjects;
import com.bea.workshop.wls.ejb.core.host.PlatformRunner;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PlatformRunner.class)
public class EJBCRunnerTest {

    @Test
    public void compilesTheModule() throws Exception {
        IProject project = publish("compiled", new File("example/beans"), new HashMap<String, String>(), true);
        // _WL_GENERATED in bin is the sign that EJBC ran.
        assertTrue(project.getFile("bin/_WL_GENERATED").exists());
        // One implementation class per bean of example/beans, named after the bean class and its
        // ejb-name.
        for (String generated : new String[] { "TraderBean_Trader_Impl", "AccountBean_Account_Impl", "CounterBean_Counter_Impl" }) {
            assertTrue(project.getFile("bin/sample/" + generated + ".class").exists());
        }
    }

    @Test
    public void leavesProjectsWithoutTheFacetAlone() throws Exception {
        // The last argument false builds the project without the facet. The test expects no
        // exception from either runner and no EJBC output.
        IProject project = publish("plain", new File("example/beans"), new HashMap<String, String>(), false);
        assertFalse(project.getFile("bin/_WL_GENERATED").exists());
    }

    @Test
    public void failsWithoutBeansOrRuntime() throws Exception {
        // Empty sources must fail with exactly the plug-in's EmptyEJBProject message, looked up
        // the same way the runner does, so a changed text in the properties does not break the
        // test.
        IStatus status = failure("nobeans", EJBProjects.sources(), new HashMap<String, String>());
        assertEquals(EJBProjectCorePlugin.getString("EJBCRunner.EmptyEJBProject", new Object[] {}), status.getMessage());
        Map<String, String> settings = new HashMap<String, String>();
        // wls=none leaves the project without a server runtime. Only containment is checked, since
        // the status message may hold more than the NoWLSRuntime text.
        settings.put("wls", "none");
        status = failure("noruntime", new File("example/beans"), settings);
        assertTrue(status.getMessage().contains(
            EJBProjectCorePlugin.getString("EJBGenProjectPublishTask.NoWLSRuntime", new Object[] {})));
    }

    @Test
    public void ejbcErrorsBecomeStatuses() throws Exception {
        IProject project = EJBProjects.create("missing", new File("example/beans"), new HashMap<String, String>(), true);
        new EJBWLSRuntime().getEJBGenRunner().executeEJBGen(project, null);
        // Deleting one compiled bean class after EJBGen makes EJBC fail on that bean alone. The
        // test expects exactly one child status, and it must name sample.TraderBean.
        project.getFile("bin/sample/TraderBean.class").delete(true, null);
        try {
            new EJBWLSRuntime().getEJBCRunner().executeEJBC(project, null);
            fail();
        } catch (CoreException e) {
            IStatus[] children = e.getStatus().getChildren();
            assertEquals(1, children.length);
            assertTrue(children[0].getMessage().contains("sample.TraderBean"));
        }
        Map<String, String> settings = new HashMap<String, String>();
        // An unknown EJBC flag must make publishing fail, and the status message must quote the
        // flag.
        settings.put("ejbc.flags", "-bogus");
        assertTrue(failure("flags", new File("example/beans"), settings).getMessage().contains("-bogus"));
    }

    private static IProject publish(String name, File beans, Map<String, String> settings, boolean facet) throws Exception {
        IProject project = EJBProjects.create(name, beans, settings, facet);
        new EJBWLSRuntime().getEJBGenRunner().executeEJBGen(project, null);
        new EJBWLSRuntime().getEJBCRunner().executeEJBC(project, null);
        return project;
    }

    /**
     * Returns the status of the CoreException thrown while publishing with the facet. If
     * publishing succeeds, fail() throws an AssertionError, so the null return is never reached.
     */
    private static IStatus failure(String name, File beans, Map<String, String> settings) throws Exception {
        try {
            publish(name, beans, settings, true);
        } catch (CoreException e) {
            return e.getStatus();
        }
        fail();
        return null;
    }
}
