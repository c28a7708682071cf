/*
 * Builds one GeneratedFileInfo for each distinct primary type found in the project's EJB source
 * files. getGeneratedInfos first walks the EJB source folders and keeps the files that
 * EJBCoreUtil.isEJBGenSrc accepts. It then matches each file to its package fragment, finds the
 * file's primary type, and resolves that type through one annotation processing environment shared
 * by all files. Each resolved type is loaded as a JAM class through a mirror-backed class builder.
 * The environment is created lazily from the first compilation unit reached, and every later file
 * reuses it.
 */
package com.bea.workshop.wls.ejb.core.wlsutil;

import com.bea.util.jam.JClass;
import com.bea.util.jam.JamClassLoader;
import com.bea.util.jam.JamService;
import com.bea.util.jam.JamServiceFactory;
import com.bea.util.jam.JamServiceParams;
import com.bea.wls.ejbgen.GeneratedFileInfo;
import com.bea.workshop.wls.ejb.core.EJBCoreUtil;
import com.bea.workshop.wls.ejb.core.apt.MirrorClassBuilder;
import com.bea.workshop.wls.ejb.core.publish.JarSettingsMirrorClassBuilder;
import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.declaration.TypeDeclaration;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.apt.core.env.EnvironmentFactory;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;

public class EJBWLSUtil extends EJBCoreUtil {

	/**
	 * Sources go into a set before conversion, so a file collected twice is converted only once;
	 * results are appended to fileInfos, which is never cleared here.
	 */
	public static void  getGeneratedInfos(final IProject project, Collection<GeneratedFileInfo> fileInfos) throws CoreException, IOException {
		Set<IResource> sources = new HashSet<IResource>();
		collectProjectResources(project, sources);
		convertSourcesToJAM(project,fileInfos, sources);
	}
	
	/*
	 * Adds one GeneratedFileInfo for each distinct type found in the given sources.
	 */
	private static void convertSourcesToJAM(IProject project, Collection<GeneratedFileInfo> fileInfos, Set<IResource> sources) throws CoreException, IOException {
		IJavaProject jp = JavaCore.create(project);
		// Stays null until a file matches a source fragment; if no file ever matches, nothing is
		// added and env is never dereferenced.
		AnnotationProcessorEnvironment env = null;
		Set<String> fullyQualifiedTypes = new HashSet<String>();
		
		for (IResource source : sources)
		{
			IPath sourcePath = source.getFullPath();
			
			// First, convert a filename into a fully qualified type name
			IPackageFragment [] fragments = jp.getPackageFragments();
			// The fragment list is fetched again for every source file, and each fragment is
			// compared against the file's parent folder path.
			for (int i = 0; i < fragments.length; ++i)
			{
				IPackageFragment pf = fragments[i];
				
				// Fragments whose kind is not K_SOURCE are skipped.
				if (pf.getKind() == IPackageFragmentRoot.K_SOURCE)
				{
					// Only the fragment whose folder holds the file counts; the unit is looked up
					// there by file name.
					if (pf.getPath().equals(sourcePath.removeLastSegments(1)))
					{
						ICompilationUnit cu = pf.getCompilationUnit(sourcePath.lastSegment());
					
						if (null == env)
							env = EnvironmentFactory.getEnvironment(cu, jp);
						
						// A unit with no type named after its file yields null and is skipped.
						IType type = cu.findPrimaryType();
						if (null != type)
						{
							String fqn = type.getFullyQualifiedName();
							
							//we don't want to create JClasses out of duplicates 
							//in the fqn set.
							if(!fullyQualifiedTypes.contains(fqn)){
								//add this fqn to our set
								fullyQualifiedTypes.add(fqn);
								
								// A null declaration skips the type, but its name stays in the
								// set, so a later file with the same name is not retried.
								TypeDeclaration decl = env.getTypeDeclaration(fqn);
								
								if (null != decl)
								{
									JClass jc = convertToJAM(decl, env, jp);
									GeneratedFileInfo fi = new GeneratedFileInfo(jc);
									fileInfos.add(fi);
								}
							}
						}
					}
				}
			}
		}
	}

	public static void collectProjectResources(final IProject project, 
			final Set<IResource> sources) throws CoreException
	{
		// get resources in EJB source paths
		IPath[][] srcPaths = EJBCoreUtil.getEJBSrcPaths(JavaCore.create(project));
		// Only the first path of each entry is used, and it is resolved as a folder relative to
		// the project root; for an entry starting with "src", project/src is visited recursively.
		for (IPath[] path : srcPaths)
		{
			IFolder folder = project.getFolder(path[0]);
			folder.accept(new IResourceVisitor()
			{
				
				public boolean visit(IResource resource)
				{
					if (resource.getType() == IResource.FILE)
					{
						IFile file = (IFile)resource;
						try
						{
							
							// If this check throws, the file is left out and the traversal still
							// continues with the next resource.
							if (EJBCoreUtil.isEJBGenSrc(file))
								sources.add(resource);
						}
						catch (CoreException e)
						{
							// skip the file? nothing we can do
						}
						
						return false;	// files do not really have children
					}
					
					return true; // visit the folder's members
				}
			});
		}
	}
	
	/**
	 * A new JamService and class builder are created on every call, so each type is loaded through
	 * its own JamClassLoader backed by the shared env.
	 */
	private static JClass convertToJAM(TypeDeclaration td, AnnotationProcessorEnvironment env, IJavaProject project) throws IOException {
		JamServiceFactory jsf = JamServiceFactory.getInstance();
		JamServiceParams params = jsf.createServiceParams();
		MirrorClassBuilder builder = new JarSettingsMirrorClassBuilder(env, project);
		
		params.addClassBuilder(builder);
		JamService js = jsf.createService(params);
		JamClassLoader jcl = js.getClassLoader();

		// Loads by the declaration's qualified name, which is the same name that was used to look
		// it up.
		return jcl.loadClass(td.getQualifiedName());
	}
}
