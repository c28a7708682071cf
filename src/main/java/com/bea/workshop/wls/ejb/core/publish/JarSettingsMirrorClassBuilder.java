package com.bea.workshop.wls.ejb.core.publish;

import com.bea.util.jam.JClass;
import com.bea.util.jam.mutable.MAnnotatedElement;
import com.bea.util.jam.mutable.MAnnotation;
import com.bea.workshop.wls.ejb.core.apt.MirrorClassBuilder;
import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.declaration.ClassDeclaration;

import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.apt.core.util.AptConfig;
import org.eclipse.jdt.core.IJavaProject;

/**
 * MirrorClassBuilder responsible for building the @JarSettings annotation
 * from WLW settings.
 */
public class JarSettingsMirrorClassBuilder extends MirrorClassBuilder
{
   protected IJavaProject project;

   public JarSettingsMirrorClassBuilder(AnnotationProcessorEnvironment env, IJavaProject project)
   {
      super(env);
      this.project = project;
   }
   
   protected void updateEJBGenClassAnnotations(MAnnotatedElement dest,
                                               ClassDeclaration cd,
                                               Class ejbgenAnnClass)
   {
      super.updateEJBGenClassAnnotations(dest, cd, ejbgenAnnClass);
      
      
      Map<String, String> options = AptConfig.getProcessorOptions(project);
      for (String optionKey : options.keySet()) {
         //skip options without a value
         String value = options.get(optionKey);
         if (null == value || value.length() == 0) {
            continue;
         }
         
         //see what option we got
         if (optionKey.equals("jarSettings.createTables")) {
            setCreateTable(dest, value);
         } else if (optionKey.equals("jarSettings.disableWarning")) {
            setStringValue(dest, "disableWarning", value);
         } else if (optionKey.equals("jarSettings.ejbClientJar")) {
            // A relative ejbClientJar is resolved against the project's file system location, so
            // "client.jar" becomes "<project location>/client.jar". An absolute path is kept as
            // is. Either way it is stored in OS form.
            IPath path = new Path(value);
            if (!path.isAbsolute()) {
               path = project.getProject().getLocation().append(value);
            }
            setStringValue(dest, "ejbClientJar", path.toOSString());
         } else if (optionKey.equals("jarSettings.beanClassRedeploy")) {
            setBeanClassRedeploy(dest, value);
         }
      }
   }
   
   //special handling for the createTables apt option
   private void setCreateTable(MAnnotatedElement dest, String value) {
      setAnnotationValue(dest, "createTables", value, "weblogic.ejbgen.JarSettings.CreateTables");
   }
   
   //generic handling for the String annotation types
   private void setStringValue(MAnnotatedElement dest, String key, String value) {
      setAnnotationValue(dest, key, value, "java.lang.String");
   }
   
   //special handling for the enableBeanClassRedeploy apt option  
   private void setBeanClassRedeploy(MAnnotatedElement dest, String value) {
      setAnnotationValue(dest, "enableBeanClassRedeploy", value, "weblogic.ejbgen.Constants.Bool");
   }
   
   //generic setter for annotation values
   private void setAnnotationValue(MAnnotatedElement dest, String key, String value, String type) {
      //Create the JarSettings annotation itself on the class
      MAnnotation ann =
         dest.findOrCreateAnnotation("weblogic.ejbgen.JarSettings");
      //load the type class using the AP env
      JClass jclass = _ctx.getClassLoader().loadClass(type);
      // Every call finds or creates the same JarSettings annotation, so each option adds one
      // member to it. The value is always passed as a string, typed by the class loaded for the
      // given name.
      ann.setSimpleValue(key, value, jclass);
   }
}
