package com.bea.workshop.wls.ejb.core.wlsutil;

import com.bea.wls.ejbgen.EJBGen;
import com.bea.wls.ejbgen.EJBGenException;
import com.bea.wls.ejbgen.GeneratedFileInfo;
import com.bea.workshop.common.util.logging.LoggingService;
import com.bea.workshop.wls.ejb.core.EJBCoreUtil;
import com.bea.workshop.wls.ejb.core.EJBProjectCorePlugin;
import com.bea.workshop.wls.ejb.core.IEJBGenRunner;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.apt.core.util.AptConfig;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jst.j2ee.ejb.componentcore.util.EJBArtifactEdit;
import org.eclipse.wst.common.componentcore.internal.ArtifactEditModel;

/**
 * Runs EJBGen on an EJB project to generate its deployment descriptors.
 */
public class EJBGenRunnerImpl extends EJBWLSUtil implements IEJBGenRunner {
  
  private static final String DASH_A_OPTION_PREFIX = "ejbgen";
  
  private static final String WEBLOGIC_EJB_JAR = "weblogic-ejb-jar.xml";
  
  /**
   * Generates descriptors with EJBGen into META-INF of the first EJB source path, then mirrors
   * that folder into the apt output and into META-INF of the second source path. With no EJBs but
   * an earlier weblogic-ejb-jar.xml, it removes the generated descriptors and recreates a default
   * ejb-jar.xml.
   */
  public void executeEJBGen(IProject project, IProgressMonitor monitor)
      throws CoreException
  {
    final Collection<GeneratedFileInfo> fileInfos = new LinkedList<GeneratedFileInfo>();
    
    // collect the annotated java files of the project
    try {
      getGeneratedInfos(project, fileInfos);
      if (monitor != null) {
        monitor.worked(1);
      }
    }
    catch (Exception ex) {
      String msg = EJBProjectCorePlugin.getString(
          "EJBGenRunner.ResourceCollectionFailure", new Object[] {ex.getLocalizedMessage()});
      // Collection failures become an error marker on the project instead of an exception.
      createMarker(project, IMarker.SEVERITY_ERROR, msg);
      return;
    }


    IJavaProject javaProject = JavaCore.create(project);
    IPath[] javaPaths = EJBCoreUtil.getEJBSrcPath(javaProject);
    if (javaPaths.length == 0) {
      return;
    }
    
    IFolder srcFolder = project.getFolder(javaPaths[0]);
        
    if (!srcFolder.exists()) {
      // we have nothing for EJBGEN to look for for annotated java beans
      return;
    }

    // the META-INF folder of the apt output, if that exists
    IFolder aptOutputFolder = EJBCoreUtil.getAPTOutputFolder(project);
    IFolder aptMetaInfFolder = null;
    
    if (aptOutputFolder != null && aptOutputFolder.exists()) {      
      aptMetaInfFolder = aptOutputFolder.getFolder("META-INF");  
    }
    
    // META-INF folder under the second EJB source path
    IFolder outputMetaInfFolder = project.getWorkspace().getRoot().getFolder(javaPaths[1].append("META-INF"));
    
    IPath metaInfPath = javaPaths[0].append(new Path("META-INF"));
    IPath ejbJarPath = javaPaths[0].append(new Path("META-INF/ejb-jar.xml"));
    final IFile ejbJarFile = project.getFile(ejbJarPath);
    
    final IFolder metaInfFolder = project.getFolder(metaInfPath);
    
    if (fileInfos.size() > 0) {
      LoggingService.logDebug("com.bea.workshop.wls.ejb.core",
         "Executing EJBGen on project " + project.getName() + " for " + fileInfos.size() + " EJBs");

      if (ejbJarFile.exists()) {      
        // Old markers on ejb-jar.xml are cleared before regenerating.
        ejbJarFile.deleteMarkers(null, true, IResource.DEPTH_ZERO);
      }  
      
      // If META-INF folder does not exist, create it now
      if (metaInfFolder.exists() == false) {
        metaInfFolder.create(false, true, null);
      }
      
      // make the existing generated DDs writeable
      deleteGeneratedDDs(project, EJBCoreUtil.EjbJarHandling.MAKE_WRITEABLE);

      // Index the existing resources in META-INF, except ejb-jar.xml
      final Set<IResource> existingResources = new HashSet<IResource>();
      // Resources present before the run are recorded so that only files EJBGen adds get marked
      // derived. ejb-jar.xml is kept out of this set, so it counts as new.
      metaInfFolder.accept(new IResourceVisitor()
      {
        public boolean visit(IResource resource) throws CoreException {
          if (resource instanceof IFile && resource.getName().equals("ejb-jar.xml")) {
            // do not process this file
            return false;            
          }
          existingResources.add(resource);
          return true;
        }        
      });
      
      try {
    	runEJBGen(fileInfos, project, srcFolder.getLocation());
      }
      catch (EJBGenException ex) {
        // An EJBGen failure only adds a marker, and the refresh and copies below still run.
        createMarker(project, IMarker.SEVERITY_ERROR, EJBProjectCorePlugin.getString("EJBGenRunner.EJBGenFailure", new Object[] {}) + ": " + ex.getMessage()); //$NON-NLS-1$
      }
  
      // EJBGen writes through the file system path, so a refresh is needed before the new files
      // can be marked derived.
      srcFolder.refreshLocal(IResource.DEPTH_INFINITE, null);
      
      // mark the files that are new in META-INF as derived
      EJBCoreUtil.markGeneratedFilesAsDerived(metaInfFolder, existingResources, null);

     
      if (aptMetaInfFolder != null) {
        copyMetaInf(metaInfFolder, aptMetaInfFolder);
      }
      copyMetaInf(metaInfFolder, outputMetaInfFolder);
      
    }
    else if (metaInfFolder.getFile(WEBLOGIC_EJB_JAR).exists()) {
      // the 'no EJB classes' case where the weblogic-ejb-jar.xml has been
      // generated before: clean up the generated descriptors and
      // recreate the default ejb-jar.xml
      releaseEJBJarResource(project);
      // ejb-jar.xml is released from the edit model before the generated descriptors are deleted.
      deleteGeneratedDDs(project, EJBCoreUtil.EjbJarHandling.DELETE);
      
      if (aptMetaInfFolder != null && aptMetaInfFolder.exists()) {
        aptMetaInfFolder.delete(true, null);
      }
      
      EJBArtifactEdit.createDeploymentDescriptor(project, 21);
      ejbJarFile.setDerived(true);
    }
    
    if (monitor != null) {
      monitor.worked(1);
    }
  }
  
  // internal method to deal with the special ejb-jar.xml case where there is no EJB
  // to deploy.
  private void releaseEJBJarResource(IProject project) {
    final EJBArtifactEdit ejbEdit = new EJBArtifactEdit(project, false, true);
    try {
      final ArtifactEditModel editModel = (ArtifactEditModel)ejbEdit.getAdapter(ArtifactEditModel.ADAPTER_TYPE);
      if (editModel != null) {
        editModel.deleteResource(ejbEdit.getDeploymentDescriptorResource());
        ejbEdit.save(null);
      }
    }
    finally {
      ejbEdit.dispose();
    }
  }
  
  // helper method
  private void copyMetaInf(IFolder metaInf, IFolder metaInfDest) throws CoreException {
    // The destination is replaced rather than merged, so files removed from the source also
    // disappear from the copy.
    if (metaInfDest.exists()) {
      metaInfDest.delete(true, null);
    }
    metaInf.copy(metaInfDest.getFullPath(), true, null);

    // mark the copy as derived
    markGeneratedFilesAsDerived(metaInfDest);
  }
  
  // get all the map entries that have an "ejbgen" prefix and a value, and
  // add them as "-<option without prefix>" followed by the value
  private void addEJBGenTranslatedAOptions(IJavaProject project, LinkedList<String> translatedOptions) {
    final Map<String, String> options = AptConfig.getProcessorOptions(project);
    int prefixLength = DASH_A_OPTION_PREFIX.length();
    
    for (String optionKey : options.keySet()) {
      if (!optionKey.startsWith(DASH_A_OPTION_PREFIX)) {
        continue;
      }
      
      String value = options.get(optionKey);
      if (null == value || value.length() == 0) {
        // we ignore options with an empty value
        continue;
      }
      
      // Strips the prefix and adds a dash, e.g. key "ejbgenFoo" with value "bar" adds "-Foo" and
      // "bar".
      String processorOption = optionKey.substring(prefixLength, optionKey.length());
      processorOption = "-" + processorOption;
      
      translatedOptions.add(processorOption);
      translatedOptions.add(value);
    }
  }
  
  // this method runs EJBGen by directly calling its
  // main() method.

  private void runEJBGen(Collection<GeneratedFileInfo> fileInfos, IProject project,
    IPath outputDirectory)
    throws EJBGenException, CoreException
  { 
    final GeneratedFileInfo[] infos = new GeneratedFileInfo[fileInfos.size()];
    IPath destDir = outputDirectory.append("META-INF");
    
    fileInfos.toArray(infos);
    
    // With no file infos, EJBGen is not run at all.
    if (infos.length > 0) {
      // fixed EJBGen parameters
      LinkedList<String> params = new LinkedList<String>();
      params.add("-forceGeneration");
      params.add("-source");
      params.add("1.5");
      params.add("-ejbgenQuiet");
      params.add("-wls9");
      params.add("-ddOnlyGen");

      // descriptors go to META-INF
      params.add("-descriptorDir");
      params.add(destDir.toOSString());
      
      // add the annotation processor options that start with "ejbgen"
      addEJBGenTranslatedAOptions(JavaCore.create(project), params);

      // convert to a String array
      String[] paramsArray = params.toArray(new String[params.size()]);

      try {
        // EJBGenException passes through unchanged for the caller to turn into a marker. Any other
        // throwable is wrapped in a CoreException.
        EJBGen.main(paramsArray, infos);
      }
      catch (EJBGenException ej) {
        throw ej;
      }
      catch (Throwable t) {
        String msg = EJBProjectCorePlugin.getString("EJBGenRunner.EJBGenFailure", new Object[] {});
        IStatus s = new Status(IStatus.ERROR, "com.bea.workshop.wls.ejb.core",
            IStatus.OK, msg, t);
        throw new CoreException(s);
      }
    }
  }
}
