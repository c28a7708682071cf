/*
 * Compiles an EJB project's annotation-processing output with the WebLogic ejbc20 compiler and
 * copies the generated classes and descriptors back into the project. executeEJBC checks the facet
 * and collects the EJB resources. It then runs a workspace runnable that seeds META-INF in the APT
 * output folder and calls runEJBC. runEJBC builds the command-line arguments from the project
 * classpath, the server runtime jars, the compile output folder and the project preferences. It
 * then runs ejbc into the project's working location and copies the matching results into the
 * compile output folder. For the duration of the run it changes two JVM-wide values, the
 * weblogic.home system property and the thread context class loader, and restores both in a
 * finally block. Compiler error collections are flattened into one error status per message line.
 */
package com.bea.workshop.wls.ejb.core.wlsutil;

import com.bea.workshop.common.util.fileio.EclipseFileUtil;
import com.bea.workshop.common.util.jdt.ClasspathUtil;
import com.bea.workshop.common.util.logging.LoggingService;
import com.bea.workshop.wls.core.WlsRuntimeClassLoader;
import com.bea.workshop.wls.core.WlsRuntimeComponentType;
import com.bea.workshop.wls.core.WlsRuntimeUtil;
import com.bea.workshop.wls.core.server.CorePlugin;
import com.bea.workshop.wls.ejb.core.EJBCoreUtil;
import com.bea.workshop.wls.ejb.core.EJBProjectCorePlugin;
import com.bea.workshop.wls.ejb.core.IEJBCRunner;
import com.bea.workshop.wls.ejb.core.feature.EJBFacet;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.wst.common.project.facet.core.IFacetedProject;
import org.eclipse.wst.common.project.facet.core.ProjectFacetsManager;
import org.eclipse.wst.common.project.facet.core.runtime.IRuntime;

import weblogic.ejb.spi.WLDeploymentException;
import weblogic.ejbc20;
import weblogic.utils.BadOptionException;
import weblogic.utils.ErrorCollectionException;
import weblogic.utils.Getopt2;
import weblogic.utils.compiler.DefaultCompilerFactory;
import weblogic.utils.compiler.ICompilerInvoker;

public class EJBCRunnerImpl extends EJBWLSUtil implements IEJBCRunner {

  /**
   * System property that runEJBC sets for the compiler and then restores, or clears, afterwards.
   */
  private static final String WEBLOGIC_HOME = "weblogic.home";
  /**
   * Execute EJBC on the project
   * @param project
   * @param monitor
   * @throws CoreException
   */
  public void executeEJBC(final IProject project,
      IProgressMonitor monitor) throws CoreException
  {
    // Projects without the EJB facet return silently, so callers get no error for them.
    if (!EJBFacet.isInstalled(project))
        return;
    
    // collect the resources for the jar file
    final Set<IResource> ejbFiles = new HashSet<IResource>();
    try {
      // Any failure while collecting resources is rethrown as a CoreException with a localized
      // message.
      collectProjectResources(project, ejbFiles);
    }
    catch (Exception ex) {
      throw new CoreException(CorePlugin.createErrorStatus(
          EJBProjectCorePlugin.getString("EJBCRunner.ResourceCollectionFailure", new Object[] {}), ex));              
    }
    
    // fail if the project has no EJB resources
    if (ejbFiles.size() <= 0) {
      // A faceted project with no EJB resources is treated as an error rather than skipped.
      throw new CoreException(CorePlugin.createErrorStatus(
          EJBProjectCorePlugin.getString("EJBCRunner.EmptyEJBProject", new Object[] {})));      
    }
    
    // Runs under the workspace, which uses the project as its scheduling rule; AVOID_UPDATE
    // batches resource-change notifications until the run ends.
    IWorkspaceRunnable ejbcRunnable = new IWorkspaceRunnable() {
       public void run(IProgressMonitor workMonitor)
           throws CoreException
       {      
         LoggingService.logDebug("com.bea.workshop.wls.ejb.core",
            "Executing EJBC on project " + project.getName() + " for " + ejbFiles.size() + " EJBs");                  
         IFolder aptOutputFolder = EJBCoreUtil.getAPTOutputFolder(project);
         IPath aptOutputDirectory = aptOutputFolder.getLocation();
         IFolder aptMetaInf = aptOutputFolder.getFolder("META-INF");

         // If no EJB source path is configured, the runnable returns without running ejbc and
         // without reporting an error.
         IPath[] srcPaths = EJBCoreUtil.getEJBSrcPath(JavaCore.create(project));
         
         if (srcPaths.length == 0) {
           return;
         }
         
         // Only the first EJB source path is used as the source of META-INF.
         IFolder outputFolder = project.getFolder(srcPaths[0]);
         IFolder outputMetaInf = outputFolder.getFolder("META-INF");
         
         // if we have not generated the META-INF output directory yet, do so now
         if (!aptMetaInf.exists() && outputMetaInf.exists()) {
           // The copy happens only when the APT META-INF is missing and the source META-INF
           // exists, so an existing APT copy is not refreshed here.
           outputMetaInf.copy(aptMetaInf.getFullPath(), true, null);
           EJBCoreUtil.markGeneratedFilesAsDerived(aptMetaInf);
         }
         
         try {
           runEJBC(project, aptOutputDirectory, monitor);
         }
         catch (ErrorCollectionException col) {          
           // An ErrorCollectionException is flattened into individual statuses, which are then
           // wrapped in one multi-status under a shared failure message.
           List<IStatus> statusList = new ArrayList<IStatus>();
           getFriendlyStatus(col, statusList);
           IStatus status = CorePlugin.createMultiStatus(EJBProjectCorePlugin.getString("EJBCRunner.EJBCompilationFailure", new Object[] {}), statusList.toArray(new IStatus[statusList.size()]));
           throw new CoreException(status);
         }
         catch (Throwable t) {
           // Every other throwable, including the CoreException for a missing runtime, becomes a
           // single error status; a null localized message is appended as the text "null".
           throw new CoreException(CorePlugin.createErrorStatus(EJBProjectCorePlugin.getString("EJBCRunner.EJBCompilationFailure", new Object[] {}) + ":" + t.getLocalizedMessage()));
         } 
       }
    };
    
    ResourcesPlugin.getWorkspace().run(ejbcRunnable, project,
        IWorkspace.AVOID_UPDATE, monitor);
  }    

  
  /**
   * Depth-first walk of the error tree. Nested collections recurse, and a WLDeploymentException is
   * unwrapped one level only when it embeds a collection. For example, a collection holding
   * [collection[A, B], WLDeploymentException(collection[C]), D] yields statuses for A, B, C and D,
   * in that order.
   */
  private void getFriendlyStatus(ErrorCollectionException col, List statusList) {
    // add a status per error, recursing into nested error collections
    Iterator errors = col.getErrors();
    while (errors.hasNext()) {
      Throwable error = (Throwable) errors.next();
      
      if (error instanceof ErrorCollectionException) {
        getFriendlyStatus((ErrorCollectionException) error, statusList);
      }
      else if (error instanceof WLDeploymentException) {
        WLDeploymentException ex = (WLDeploymentException) error;
        if (ex.getEmbeddedThrowable() instanceof ErrorCollectionException) {
          getFriendlyStatus((ErrorCollectionException) ex.getEmbeddedThrowable(), statusList);
        }
        else {
          addToStatusList(ex, statusList);
        }
      }
      else {
        addToStatusList(error, statusList);
      }
    }    
  }
  
  private void addToStatusList(Throwable throwable, List statusList) {
    String message = throwable.getLocalizedMessage();
    
    // With no message text, one generic status that keeps the throwable is added instead.
    if (message == null || message.length() == 0) {
      statusList.add(CorePlugin.createErrorStatus("Error executing EJBC", throwable, 0));            
    }
    else {
      // one status per line, with tabs replaced by spaces
      String[] messageLines = message.split("\r?\n");
      // Each line becomes its own status. For example, "a\r\nb\tc" gives "a" and "b    c";
      // trailing empty lines are dropped by split.
      for (String line : messageLines) {
        statusList.add(CorePlugin.createErrorStatus(line.replaceAll("\t", "    ")));          
      }
    }
  }
  
  
  /**
   * @param project
   * @param inputDirectory
   * @param progress
   * @throws Exception
   */
  private void runEJBC(IProject project,
                              IPath inputDirectory,
                              IProgressMonitor progress)
    throws Exception
  {
    IJavaProject jp = JavaCore.create(project);
    
    // save the thread context class loader to change it temporarily
    ClassLoader cl = Thread.currentThread().getContextClassLoader();
    // The original value is kept so the finally block can restore it, or clear the property if it
    // was unset.
    String weblogicHomeValue = System.getProperty(WEBLOGIC_HOME);
    
    try {
      // runtime properties
      File wlhome = WlsRuntimeUtil.getWlsRuntimePath(project.getProject());
      
      // Without a WebLogic runtime path the compiler cannot run; this exception reaches the
      // Throwable handler in executeEJBC.
      if (wlhome == null) {
        throw new CoreException(CorePlugin.createErrorStatus(EJBProjectCorePlugin.getString("EJBGenProjectPublishTask.NoWLSRuntime", new Object[] {})));
      }

      // weblogic.home points at the server subdirectory of the runtime installation.
      System.setProperty(WEBLOGIC_HOME, (new File(wlhome, "server")).getAbsolutePath());

      // temporary working location
      IPath tempDir = project.getWorkingLocation("com.bea.workshop.wls.ejb.core");
      // The working directory is deleted first so that leftover output from an earlier run is not
      // copied back.
      File tempFile = tempDir.toFile();
      // just in case the directory is there, we want to start with a clean slate
      EclipseFileUtil.deleteFile(tempFile);
         
      // classpath
      List<IPath> ejbcCP  = ClasspathUtil.createClasspath(jp);
      
      WlsRuntimeClassLoader wlsLoader = getServerRuntimeClassLoader(jp.getProject());   
      boolean isWLS92 = false;
      // The runtime version decides whether ejbc gets a -target flag.
      if (wlsLoader.getRuntimeComponent().getRuntimeComponentVersion().equals(WlsRuntimeComponentType.VERSION_9_2)) {
        isWLS92 = true;
      }

      // Server runtime jars are appended after the project classpath, so project entries come
      // first in search order.
      ejbcCP.addAll(getServerRuntimeClasspath(wlsLoader));
      
      // output directory listed on classpath
      IPath outputPath = computeCompileOutputDir(jp);
      // The compile output folder goes on the classpath so that already compiled bean classes are
      // visible to ejbc.
      ejbcCP.add(outputPath);
            
      Vector<String> ejbcArgs = new Vector<String>();
      // ejbc20 expects the input directory and the output directory first, followed by the flags.
      ejbcArgs.add(inputDirectory.toOSString());
      ejbcArgs.add(tempDir.toOSString());
      ejbcArgs.add("-noexit");
      ejbcArgs.add("-classpath");
      ejbcArgs.add(ClasspathUtil.createClasspathString(ejbcCP));
      
      ejbcArgs.add("-source");
      ejbcArgs.add("1.5");

      // WLS 9.2 gets no -target flag
      if (isWLS92 == false) {
        ejbcArgs.add("-target");
        ejbcArgs.add("1.5");        
      }
      
      // User flags from project preferences go last, after the fixed flags.
      addEJBCFlags(project, ejbcArgs);
      
      String[] args = new String[ejbcArgs.size()];
      ejbcArgs.copyInto(args);
      
      ejbc20 ejbc = new ejbc20(args);
      ejbc.setClose(false); // don't close out System.err for command line driver
      ejbc.setRunFromCmdLine(false); // prevent System.exit() and other trash
      
      // Replace the compiler to keep generated
      ejbc.setCompilerFactory(new DefaultCompilerFactory() {
        // Forces the keepgenerated option on every invoker the compiler creates. A rejected option
        // is only logged, and the invoker is still returned.
        public ICompilerInvoker makeCompilerInvoker(final Getopt2 opts) {
          final ICompilerInvoker invoker = super.makeCompilerInvoker(opts);
          try {
            opts.setFlag("keepgenerated", true);
          }
          catch (BadOptionException boe) {
            LoggingService.logException("com.bea.workshop.wls.ejb.core", boe);
          }
          return invoker;
        }
      });

      ClassLoader loader = ejbc20.class.getClassLoader();
      // The compiler runs with its own loader as the context loader, so code that loads through
      // the context loader finds the WebLogic classes; the finally block restores the saved
      // loader.
      Thread.currentThread().setContextClassLoader(loader);
      
      // run ejbc20 and produce the ejbc generated classes in tempdir
      ejbc.run();
      
      // scan tempdir and copy everything except the META-INF/ directory
      try {
        // listFiles returns null when the directory is missing, and then nothing is copied.
        // META-INF is skipped only at the top level.
        File[] children = tempFile.listFiles();
        File metaInf = new File(tempFile, "META-INF");
        
        if (children != null) {
          for (File child : children) {
            // only copy if not META-INF
            if (!child.equals(metaInf)) {
              // only copy files matching certain patterns
              EclipseFileUtil.copyFiles(
                child,
                new File(outputPath.toFile(), child.getName()),
                ".*\\.xml|_WL_GENERATED|.*\\.class");
            }
          }
        }
        // refresh the whole project
        project.getProject().refreshLocal(IResource.DEPTH_INFINITE, null);
      }
      catch (CoreException ce) {
        // A refresh failure is only logged, so the ejbc run still completes normally.
        LoggingService.logFatal(EJBProjectCorePlugin.getDefault(), ce);
        // eat Eclipse exceptions
      }
      catch (IOException ioe) {
        // Logged as fatal and rethrown, so executeEJBC reports it as a compilation failure.
        LoggingService.logFatal(EJBProjectCorePlugin.getDefault(), ioe);
        // a failed copy leaves the module incomplete, so the run fails
        throw ioe;
      } 
    }
    finally {
      // Runs on success and on failure alike, so the JVM-wide loader and property never keep the
      // values set for ejbc.
      Thread.currentThread().setContextClassLoader(cl);
      if (weblogicHomeValue == null) {
        System.clearProperty(WEBLOGIC_HOME);
      }
      else {
        System.setProperty(WEBLOGIC_HOME, weblogicHomeValue);
      }      
    }
    
  }

  /**
   * Reads the "ejbc.flags" preference of the project scope and splits it on whitespace; for
   * example "-a  -b" adds "-a" and "-b". Quotes are not honoured, and a missing value adds
   * nothing.
   */
  private void addEJBCFlags(IProject project, Vector<String> ejbcArgs) throws CoreException {
    ProjectScope projectScope = new ProjectScope(project);
    IEclipsePreferences prefs = projectScope.getNode("com.bea.wlw.ejb.core");

    String ejbcFlags = null;
    if (prefs != null) {
      ejbcFlags = prefs.get("ejbc.flags", null);      
    }
    
    if (ejbcFlags != null) {
      StringTokenizer st = new StringTokenizer(ejbcFlags);
      while (st.hasMoreTokens()) {
        String token = st.nextToken();
        ejbcArgs.add(token);
      }      
    }
  }
  
  /**
   * Compute the output location of the source entry for the APT output folder.
   * @param javaProject is the javaProject
   * @return the IPath of the output location for build artifacts, or null if none is found.
   */
  public static IPath computeCompileOutputDir(IJavaProject javaProject)
  {
    // Stays null when no source entry matches or when the classpath cannot be resolved.
    IPath compileOutputDir = null;
    IWorkspaceRoot root = javaProject.getProject().getWorkspace().getRoot();
    IClasspathEntry[] classpath;
    try {
      classpath = javaProject.getResolvedClasspath(true);      
      for (int i=0; i<classpath.length; i++) {
        IClasspathEntry entry = classpath[i];
        // Only source entries are considered; an entry without its own output location falls back
        // to the project's default output location.
        if (entry.getEntryKind() == IClasspathEntry.CPE_SOURCE) {
          IPath outputLocation = entry.getOutputLocation();
          if (null == outputLocation) {
            outputLocation = javaProject.getOutputLocation();
          }
          IResource wsResource = root.findMember(outputLocation);
          // the source entry for the EJB-C generated files in EJBCoreUtil.getAPTOutputFolder(javaProject)
          if (entry.getPath().equals(EJBCoreUtil.getAPTOutputFolder(javaProject).getFullPath())) {
            // an output folder not made yet still has its location
            if (null == wsResource) {
              // A folder handle still has a location even if the folder does not exist yet, so the
              // path can be computed before the first build.
              wsResource = root.getFolder(outputLocation);
            }
            compileOutputDir = wsResource.getLocation();
            return compileOutputDir;
          }              
        }
      }
    } catch (JavaModelException e) {
      LoggingService.logException(EJBProjectCorePlugin.getDefault(), e);
    }

    return compileOutputDir;
  }

  
  private List<IPath> getServerRuntimeClasspath(WlsRuntimeClassLoader wlsLoader) throws CoreException {
    List<IPath> paths = new ArrayList<IPath>();
    
    // get the runtime first
    if (wlsLoader != null) {
      // Each runtime class loader URL is turned into an absolute filesystem path; a null loader
      // gives an empty list.
      URL [] urls = wlsLoader.getURLs(); 
  
      for (URL url : urls) {
        IPath path = new Path(new File(url.getPath()).getAbsolutePath());
        paths.add(path);
      }
    }

    return paths;
  }
  
  private WlsRuntimeClassLoader getServerRuntimeClassLoader(IProject project) throws CoreException {
    IFacetedProject fproj = ProjectFacetsManager.create(project);
    IRuntime runtime = fproj.getPrimaryRuntime();
    
    // Projects without a primary runtime get null.
    if (runtime == null) {
      return null;
    }
    
    return runtime.getAdapter(WlsRuntimeClassLoader.class);
  }
}
