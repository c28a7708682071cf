/*
 * Runs inside the platform through PlatformRunner and exercises the EJBGen step alone on workspace
 * projects built from example/beans. Each test creates a project with the facet through generate
 * and then checks the descriptors under ejbModule/META-INF. Those checks cover their bean entries,
 * the jar settings, the derived flag and their copies in .apt_generated and bin. Two tests check
 * other outcomes: an EJBGen failure must become a single error marker on the project, and a
 * project left with no bean must keep only a default ejb-jar.xml.
 */
package com.bea.workshop.wls.ejb.core.wlsutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bea.workshop.wls.ejb.core.EJBWLSRuntime;
import com.bea.workshop.wls.ejb.core.host.EJBProjects;
import com.bea.workshop.wls.ejb.core.host.PlatformRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(PlatformRunner.class)
public class EJBGenRunnerTest {

    @Test
    public void generatesTheDescriptors() throws Exception {
        // Every status logged to the platform during generation is collected, and a clean run must
        // log none.
        List<IStatus> logged = new ArrayList<IStatus>();
        ILogListener listener = (status, plugin) -> logged.add(status);
        Platform.addLogListener(listener);
        IProject project = generate("generated", new File("example/beans"), new HashMap<String, String>());
        Platform.removeLogListener(listener);
        assertEquals(new ArrayList<IStatus>(), logged);
        IFile ejbJar = project.getFile("ejbModule/META-INF/ejb-jar.xml");
        IFile wlsJar = project.getFile("ejbModule/META-INF/weblogic-ejb-jar.xml");
        String text = EJBProjects.read(ejbJar);
        for (String bean : new String[] { "Trader", "Account", "Counter" }) {
            assertTrue(text.contains("<ejb-name>" + bean + "</ejb-name>"));
        }
        assertTrue(EJBProjects.read(wlsJar).contains("<jndi-name>ejb/Trader</jndi-name>"));
        // Both descriptors must be marked derived, since EJBGen produced them.
        assertTrue(ejbJar.isDerived() && wlsJar.isDerived());
        // The same ejb-jar.xml text must appear in the source folder, in .apt_generated and in
        // bin.
        assertEquals(text, EJBProjects.read(project.getFile(".apt_generated/META-INF/ejb-jar.xml")));
        assertEquals(text, EJBProjects.read(project.getFile("bin/META-INF/ejb-jar.xml")));
    }

    @Test
    public void jarSettingsReachTheDescriptors() throws Exception {
        Map<String, String> settings = new HashMap<String, String>();
        // The jarSettings. prefix selects a JarSettings member. The client jar is expected back as
        // an absolute OS path under the project location; a project at /ws/settings gives
        // /ws/settings/client.jar.
        settings.put("jarSettings.ejbClientJar", "client.jar");
        settings.put("jarSettings.disableWarning", "W1");
        IProject project = generate("settings", new File("example/beans"), settings);
        assertTrue(EJBProjects.read(project.getFile("ejbModule/META-INF/ejb-jar.xml")).contains(
            "<ejb-client-jar>" + project.getLocation().append("client.jar").toOSString() + "</ejb-client-jar>"));
        assertTrue(EJBProjects.read(project.getFile("ejbModule/META-INF/weblogic-ejb-jar.xml")).contains(
            "<disable-warning>W1</disable-warning>"));
    }

    @Test
    public void ejbgenFailureBecomesAProjectMarker() throws Exception {
        Map<String, String> settings = new HashMap<String, String>();
        // An unknown ejbgen setting must make EJBGen fail. The test expects the setting
        // ejbgenBogus to reach EJBGen as the option -Bogus. The failure must then show as exactly
        // one error marker on the project itself, as DEPTH_ZERO finds, and not as an exception.
        settings.put("ejbgenBogus", "x");
        IMarker[] markers = generate("bogus", new File("example/beans"), settings).findMarkers(IMarker.PROBLEM, false, IResource.DEPTH_ZERO);
        assertEquals(1, markers.length);
        assertEquals(IMarker.SEVERITY_ERROR, markers[0].getAttribute(IMarker.SEVERITY, 0));
        assertEquals("EJBGen failed: Unknown option: -Bogus", markers[0].getAttribute(IMarker.MESSAGE, ""));
    }

    @Test
    public void noBeanLeftLeavesTheDefaultEjbJar() throws Exception {
        IProject project = generate("emptied", new File("example/beans"), new HashMap<String, String>());
        // Deleting the only bean source folder and running EJBGen again must leave just
        // ejb-jar.xml. That file must have an empty enterprise-beans element and still be derived,
        // and .apt_generated/META-INF must be gone.
        project.getFolder("ejbModule/sample").delete(true, null);
        new EJBWLSRuntime().getEJBGenRunner().executeEJBGen(project, null);
        IResource[] descriptors = project.getFolder("ejbModule/META-INF").members();
        assertArrayEquals(new IResource[] { project.getFile("ejbModule/META-INF/ejb-jar.xml") }, descriptors);
        assertTrue(EJBProjects.read((IFile) descriptors[0]).contains("<enterprise-beans/>"));
        assertTrue(descriptors[0].isDerived());
        assertTrue(!project.getFolder(".apt_generated/META-INF").exists());
    }

    /**
     * Creates the project with the facet and runs EJBGen only; EJBC is not run.
     */
    private static IProject generate(String name, File beans, Map<String, String> settings) throws Exception {
        IProject project = EJBProjects.create(name, beans, settings, true);
        new EJBWLSRuntime().getEJBGenRunner().executeEJBGen(project, null);
        return project;
    }
}
