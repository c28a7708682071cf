/*
 * Test helper that builds real workspace projects. create sets up a Java project with APT, copies
 * in bean sources, adds the JRE and a generated weblogic.jar, optionally installs the EJB facet
 * and a WLS runtime, then runs a full build so markers exist on return. sources writes inline
 * class texts to a temporary folder in package layout, and list walks a folder. getWlsHome builds
 * one WLS home per run and shares it across projects.
 */
package com.bea.workshop.wls.ejb.core.host;

import com.bea.workshop.wls.core.WlsRuntimeComponentType;
import com.bea.workshop.wls.ejb.core.EJBWLSRuntime;
import com.bea.workshop.wls.ejb.core.feature.EJBFacet;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jdt.apt.core.util.AptConfig;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;
import org.eclipse.wst.common.project.facet.core.runtime.IRuntime;
import org.eclipse.wst.common.project.facet.core.runtime.RuntimeManager;
import org.osgi.framework.FrameworkUtil;

/**
 * Makes workspace EJB projects the way the host does. Runs inside the platform.
 */
public final class EJBProjects {

    /**
     * Built on first use by getWlsHome under that method's lock, then reused by every project of
     * the run.
     */
    private static File wlsHome;

    /**
     * Makes the project: Java nature and builder, the beans copied into its EJB source folder
     * ejbModule, the JRE and the stand-in weblogic.jar on its build path, APT enabled with each
     * setting as a processor option (ejbc.flags as the preference EJBCRunnerImpl reads); with
     * facet, the EJB facet and a WLS runtime of the version the setting wls gives (10.0 when
     * none, no runtime for "none"). Then builds it.
     */
    public static IProject create(String name, File beans, Map<String, String> settings, boolean facet) throws Exception {
        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        IWorkspaceDescription description = workspace.getDescription();
        // Autobuild is off so nothing builds before the class path, APT and facets are in place,
        // and the full build at the end is the only build. This is a workspace setting, so it
        // stays off for later projects too.
        description.setAutoBuilding(false);
        workspace.setDescription(description);
        // The name must be free, because creating a project that already exists fails.
        IProject project = workspace.getRoot().getProject(name);
        project.create(null);
        project.open(null);
        IProjectDescription projectDescription = project.getDescription();
        projectDescription.setNatureIds(new String[] { JavaCore.NATURE_ID });
        ICommand builder = projectDescription.newCommand();
        builder.setBuilderName(JavaCore.BUILDER_ID);
        projectDescription.setBuildSpec(new ICommand[] { builder });
        project.setDescription(projectDescription, null);

        IJavaProject javaProject = JavaCore.create(project);
        // false takes only the project's own options, so compliance 1.8 is stored on the project
        // and the workspace is left untouched.
        Map<String, String> options = javaProject.getOptions(false);
        JavaCore.setComplianceOptions("1.8", options);
        javaProject.setOptions(options);
        IFolder src = project.getFolder("ejbModule");
        src.create(false, true, null);
        // The files come sorted, and each keeps its path relative to beans. For example,
        // beans/sample/CounterBean.java lands at ejbModule/sample/CounterBean.java.
        for (Path file : list(beans.toPath())) {
            Path target = src.getLocation().toFile().toPath().resolve(beans.toPath().relativize(file).toString());
            Files.createDirectories(target.getParent());
            Files.copy(file, target);
        }
        // The files were written through java.nio, outside the workspace. The refresh lets the
        // workspace see them before the build.
        src.refreshLocal(IResource.DEPTH_INFINITE, null);
        // The JRE enters as the running Java's jrt-fs.jar. weblogic.jar comes from the generated
        // WLS home, which this call builds on first use. Output goes to bin.
        javaProject.setRawClasspath(new IClasspathEntry[] {
            JavaCore.newSourceEntry(src.getFullPath()),
            JavaCore.newLibraryEntry(org.eclipse.core.runtime.Path.fromOSString(System.getProperty("java.home") + "/lib/jrt-fs.jar"), null, null),
            JavaCore.newLibraryEntry(org.eclipse.core.runtime.Path.fromOSString(getWlsHome() + "/server/lib/weblogic.jar"), null, null) },
            project.getFullPath().append("bin"), null);
        AptConfig.setEnabled(javaProject, true);

        // remove takes wls and ejbc.flags out of the map so they do not become processor options.
        // This changes the caller's map, which must therefore be mutable.
        String wls = settings.containsKey("wls") ? settings.remove("wls") : "10.0";
        if (settings.containsKey("ejbc.flags")) {
            IEclipsePreferences preferences = new ProjectScope(project).getNode("com.bea.wlw.ejb.core");
            preferences.put("ejbc.flags", settings.remove("ejbc.flags"));
            // flush stores the preference with the project before the build reads it.
            preferences.flush();
        }
        // Every remaining key and value becomes an APT processor option unchanged.
        for (Map.Entry<String, String> setting : settings.entrySet()) {
            AptConfig.addProcessorOption(javaProject, setting.getKey(), setting.getValue());
        }
        if (facet) {
            IFacetedProject facetedProject = ProjectFacetsManager.create(project, true, null);
            // The true argument makes the project faceted first, and the EJB facet is installed at
            // version 2.1.
            facetedProject.installProjectFacet(ProjectFacetsManager.getProjectFacet(EJBFacet.ID).getVersion("2.1"), null, null);
            if (!wls.equals("none")) {
                // The runtime name joins the project name and version, for example "checked WLS
                // 10.0", so projects of one run get separate runtimes. Its single WLS component
                // points at the generated home.
                IRuntime runtime = RuntimeManager.defineRuntime(name + " WLS " + wls, Collections.singletonList(
                    RuntimeManager.createRuntimeComponent(
                        RuntimeManager.getRuntimeComponentType(WlsRuntimeComponentType.ID).getVersion(wls),
                        Collections.singletonMap(WlsRuntimeComponentType.LOCATION, getWlsHome().getPath()))), null);
                facetedProject.addTargetedRuntime(runtime, null);
                // The primary runtime is the one WlsRuntimeUtil.getWlsRuntimePath reads.
                facetedProject.setPrimaryRuntime(runtime, null);
            }
        }
        // The full build runs APT, so the checker's markers are on the files by the time create
        // returns.
        project.build(IncrementalProjectBuilder.FULL_BUILD, null);
        return project;
    }

    /**
     * A new folder holding the given Java sources, each at the place its package and class name give.
     */
    public static File sources(String... texts) throws Exception {
        Path folder = Files.createTempDirectory("beans");
        for (String text : texts) {
            // The lazy [\s\S]*? stops at the first class keyword after the package line. For
            // example, "package p; ... public class NoKey {" gives p/NoKey.java. Each text must
            // have a package line and a class, or group throws IllegalStateException.
            Matcher matcher = Pattern.compile("package (\\S+);[\\s\\S]*?class (\\w+)").matcher(text);
            matcher.find();
            Path file = folder.resolve(matcher.group(1).replace('.', '/') + "/" + matcher.group(2) + ".java");
            Files.createDirectories(file.getParent());
            // Writes the text as UTF-8 and fails if the file already exists.
            Files.writeString(file, text);
        }
        return folder.toFile();
    }

    public static String read(IFile file) throws Exception {
        // Reads the file's disk content as UTF-8, outside the workspace, so it sees what builders
        // wrote.
        return Files.readString(file.getLocation().toFile().toPath());
    }

    /**
     * The files below the folder.
     */
    public static List<Path> list(Path folder) throws Exception {
        // The walk stream holds directories open, so try-with-resources closes it. Sorting gives
        // the same order on every run.
        try (Stream<Path> files = Files.walk(folder)) {
            return files.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
    }

    /**
     * The stand-in WLS home of this run: server/lib/weblogic.jar holds the weblogic.* stand-ins.
     */
    private static synchronized File getWlsHome() throws Exception {
        if (wlsHome == null) {
            // This is the location of the bundle holding EJBWLSRuntime, and its weblogic subfolder
            // supplies the classes packed into the jar.
            Path classes = FileLocator.getBundleFile(FrameworkUtil.getBundle(EJBWLSRuntime.class)).toPath();
            Path home = Files.createTempDirectory("wls");
            Path lib = Files.createDirectories(home.resolve("server/lib"));
            try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(lib.resolve("weblogic.jar")))) {
                for (Path file : list(classes.resolve("weblogic"))) {
                    // Entry names are relative to the bundle folder, for example
                    // weblogic/ejbgen/Entity.class, so the package layout carries over into the
                    // jar.
                    jar.putNextEntry(new JarEntry(classes.relativize(file).toString()));
                    Files.copy(file, jar);
                }
            }
            // The field is set only after the jar has closed, so a failure leaves it null and the
            // next call tries again.
            wlsHome = home.toFile();
        }
        return wlsHome;
    }
}
