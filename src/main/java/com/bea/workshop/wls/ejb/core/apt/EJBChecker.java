/*
 * Checks one EJBGen-annotated bean class during annotation processing, reports problems through
 * the environment's Messager and sums them up as a CheckResult. check resets the shared m_result
 * field to CLEAN and then runs the method-exposure check for every class. After that it runs a
 * check for each of the Entity, Session and MessageDriven annotations the class carries. The
 * helpers raise m_result through setResult, so the value check returns depends on the helpers that
 * ran during that same call. Annotations are found by their qualified type name on the mirror API,
 * not by reflection.
 */
package com.bea.workshop.wls.ejb.core.apt;

import com.bea.wls.ejbgen.GeneratedFileInfo;
import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.apt.Messager;
import com.sun.mirror.declaration.AnnotationMirror;
import com.sun.mirror.declaration.AnnotationTypeDeclaration;
import com.sun.mirror.declaration.AnnotationTypeElementDeclaration;
import com.sun.mirror.declaration.AnnotationValue;
import com.sun.mirror.declaration.Declaration;
import com.sun.mirror.declaration.MethodDeclaration;
import com.sun.mirror.declaration.TypeDeclaration;
import com.sun.mirror.type.AnnotationType;
import com.sun.mirror.util.SourcePosition;

import java.lang.annotation.Annotation;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Map;
import java.util.ResourceBundle;

import weblogic.ejbgen.CmpField;
import weblogic.ejbgen.Constants;
import weblogic.ejbgen.Entity;
import weblogic.ejbgen.FileGeneration;
import weblogic.ejbgen.JarSettings;
import weblogic.ejbgen.JndiName;
import weblogic.ejbgen.LocalMethod;
import weblogic.ejbgen.MessageDriven;
import weblogic.ejbgen.RemoteMethod;
import weblogic.ejbgen.Session;

/**
 * EJBChecker checks to see if sufficient EJB stub classes have been
 * produced by Workshop.  It checks method interface access for interface
 * generation and for some EJB types checks to see that there is a
 * corresponding ejbCreate() and ejbPostCreate() method.
 */
public class EJBChecker {

    private GeneratedFileInfo m_fileInfo;
    private CheckResult m_result;
    
    /**
     * Ordered by severity. setResult keeps ERRORS once it has been reached.
     */
    public enum CheckResult { CLEAN, WARNINGS, ERRORS }
    
    public GeneratedFileInfo getFileInfo() {
        return m_fileInfo;
    }

    /**
     * Check to see if sufficient EJB stub classes have been produced by Workshop.
     */
    public CheckResult check(TypeDeclaration td,
            AnnotationProcessorEnvironment env) {
        // Resetting here stops the outcome of an earlier class from carrying into this one on a
        // reused instance.
        m_result = CheckResult.CLEAN;
        checkForDiagnosticErrors(td, env);
        return m_result;
    }

    /**
     * Check to see if sufficient EJB stub classes have been produced by Workshop.
     */
    private void checkForDiagnosticErrors(TypeDeclaration td,
            AnnotationProcessorEnvironment env) {
        Messager m = env.getMessager();

        // Runs whatever the bean kind is, even when the class has none of the three bean
        // annotations.
        validateMethodInterfaceExposure(td, m); 

        Annotation ejbTypeAnn;

        // Separate ifs rather than else-if, so a class with two bean annotations gets both sets of
        // checks.
        ejbTypeAnn = td.getAnnotation(Entity.class);
        if (ejbTypeAnn != null) {
            validateEntityBean(td, m);
        }
        ejbTypeAnn = td.getAnnotation(Session.class);
        if (ejbTypeAnn != null) {
            validateSessionBean(td, m);
        }
        ejbTypeAnn = td.getAnnotation(MessageDriven.class);
        if (ejbTypeAnn != null) {
            validateMessageDrivenBean(td, m);
        }
    }

    private void validateEJBCreate(TypeDeclaration td, Messager m, boolean requirePostCreate) {
        boolean hasEJBCreate = false;
        // Starting true when ejbPostCreate is not required means the loop only has to find
        // ejbCreate.
        boolean hasEJBPostCreate = !requirePostCreate;

        for (MethodDeclaration method : td.getMethods()) {
            if (!hasEJBCreate && method.getSimpleName().equals("ejbCreate")) {
                hasEJBCreate = true;
            }

            if (!hasEJBPostCreate && method.getSimpleName().equals("ejbPostCreate")) {
                hasEJBPostCreate = true;
            }

            // Stops scanning once both names are found. Names are matched exactly, whatever the
            // parameters are.
            if (hasEJBCreate && hasEJBPostCreate) {
                break;
            }
        }
        if (!hasEJBCreate || !hasEJBPostCreate) {
            // Prints a warning without calling setResult, so a missing ejbCreate alone leaves the
            // result CLEAN.
            m.printWarning(td.getPosition(), requirePostCreate ? getString("ejb.ejbCreateAndPostCreate") : getString("ejb.ejbCreate"));
        }
    }
    
    private void validateMethodInterfaceExposure(TypeDeclaration td, Messager m) {
        boolean generateRemote, generateLocal;
        // first check for interface gen on
        generateRemote = hasAnnotationAttributeValue(td, FileGeneration.class.getName(), "remoteClass", Constants.Bool.TRUE.toString(), m);
        generateLocal = hasAnnotationAttributeValue(td, FileGeneration.class.getName(), "localClass", Constants.Bool.TRUE.toString(), m);
        
        // check method interface access
        Collection<? extends MethodDeclaration> methods = td.getMethods();

        boolean hasRemoteMethod = false;
        boolean hasLocalMethod = false;
        
        // Records whether any method carries RemoteMethod or LocalMethod. Each flag is checked
        // only until it first becomes true.
        for (MethodDeclaration method : methods) {
            if (!hasRemoteMethod) {
                hasRemoteMethod = getAnnotation(RemoteMethod.class.getName(), method) != null;
            }

            if (!hasLocalMethod) {
                hasLocalMethod = getAnnotation(LocalMethod.class.getName(), method) != null;
            }
        }
        
        if (hasRemoteMethod) {
            
            // With a null value the helper is true when JndiName is absent or has no explicit
            // remote element, so this warns about a missing remote JNDI name.
            if (hasAnnotationAttributeValue(td, JndiName.class.getName(), "remote", null, m)) {
                setResult(CheckResult.WARNINGS);
                m.printWarning(td.getPosition(), getString("ejb.noRemoteJNDI"));
            }
            
            // Remote methods exist but FileGeneration does not turn remote interface generation
            // on.
            if (!generateRemote) {
                setResult(CheckResult.WARNINGS);
                m.printWarning(td.getPosition(), getString("ejb.noRemoteIface"));
            }
        } 
        
        if (hasLocalMethod) {
            // Same rule as the remote branch, applied to the local JNDI name and the local
            // interface.
            if (hasAnnotationAttributeValue(td, JndiName.class.getName(), "local", null, m)) {
                setResult(CheckResult.WARNINGS);
                m.printWarning(td.getPosition(), getString("ejb.noLocalJNDI"));
            }

            if (!generateLocal) {
                setResult(CheckResult.WARNINGS);
                m.printWarning(td.getPosition(), getString("ejb.noLocalIface"));
            }
        }
    }
    
    private void validateJarSettings(TypeDeclaration td, Messager m) {
        // Any JarSettings annotation on a bean class is enough for a warning. The result is left
        // unchanged.
        if (null != td.getAnnotation(JarSettings.class)) {
            m.printWarning(td.getPosition(), getString("ejb.jarSettings"));
        }
    }
    
    private void validateFileGenerationSettings(TypeDeclaration td, Messager m) {
        boolean generateRemote = hasAnnotationAttributeValue(td, FileGeneration.class.getName(), "remoteClass", Constants.Bool.TRUE.toString(), m);
        boolean generateRemoteHome = hasAnnotationAttributeValue(td, FileGeneration.class.getName(), "remoteHome", Constants.Bool.TRUE.toString(), m);
        // Example: remoteClass true and remoteHome absent gives an ERRORS result and an error
        // message. remoteHome true without remoteClass passes.
        if (generateRemote && !generateRemoteHome) {
            setResult(CheckResult.ERRORS);
            m.printError(td.getPosition(), getString("ejb.remoteMustMatch"));
        }
    }
    
    private void setResult(CheckResult result) {
        // Example: once the result is ERRORS, a later WARNINGS is ignored, while CLEAN would still
        // overwrite it.
        if (m_result != CheckResult.ERRORS || result == CheckResult.CLEAN) {
            m_result = result;
        }
    }
    
    private void validateMessageDrivenBean(TypeDeclaration td, Messager m) {
        validateJarSettings(td, m); 
        
        validateFileGenerationSettings(td, m);
    }

    private void validateSessionBean(TypeDeclaration td, Messager m) {
        validateJarSettings(td, m); 
        
        validateFileGenerationSettings(td, m);
        
        validateEJBCreate(td, m, false);
    }
    
    /**
     * Returns the first mirror whose qualified type name equals the given name, or null when none
     * does.
     */
    private AnnotationMirror getAnnotation(String annotation, Declaration annotatedElement) {
        AnnotationMirror result = null;
        Collection<AnnotationMirror> annotations = annotatedElement.getAnnotationMirrors();
        for (AnnotationMirror ann : annotations) {
            String qualifiedTypeName = getAnnotationQualifiedTypeName(ann);
            if (null != qualifiedTypeName && qualifiedTypeName.equals(annotation)) {
                result = ann;
                break;
            }
        }
        return result;
    }
    
    /**
     * Returns null when any link in the chain is missing, and getAnnotation treats that as no
     * match.
     */
    private String getAnnotationQualifiedTypeName(AnnotationMirror ann) {
        if (null != ann) {
            AnnotationType type = ann.getAnnotationType();
            if (null != type) {
                AnnotationTypeDeclaration decl = type.getDeclaration();
                if ( null != decl) {
                    return decl.getQualifiedName();
                }
            }                
        }
        return null;
    }
    
    private Object getAnnotationAttributeValue(AnnotationMirror ann, String attribute, Messager m) {
        Object result = null;
        if (ann != null) {
            Map<AnnotationTypeElementDeclaration, AnnotationValue> annMap = null;
            // A NullPointerException here is reported as an error at the annotation's position,
            // and the attribute is treated as having no value.
            try {
                annMap = ann.getElementValues();
            } catch (NullPointerException npe) {
                m.printError(ann.getPosition(), getString("ejb.errorGettingElementValues"));
                return null;
            }
            // In the mirror API this map holds only elements written explicitly in the source, so
            // a default value counts as absent.
            if (annMap != null) {
                for (Map.Entry<AnnotationTypeElementDeclaration, AnnotationValue> entry : annMap.entrySet()) {
                    // Elements are matched by simple name. The AnnotationValue is unwrapped to its
                    // underlying value.
                    if (attribute.equals(entry.getKey().getSimpleName())) {
                        result = entry.getValue().getValue();
                        break;
                    }
                }
            }
        }
        return result;
    }
    
    private boolean hasAnnotationAttributeValue(Declaration annotatedElement, String annotation, String attribute, String value, Messager m) {
        // A null value asks whether the attribute has no value written, with or without the
        // annotation.
        boolean result = value == null;
        
        AnnotationMirror ann = getAnnotation(annotation, annotatedElement);
        if (ann != null) {
            Object annValue = getAnnotationAttributeValue(ann, attribute, m);
            // Otherwise true only when the annotation is present and the attribute's string form
            // equals value exactly.
            if (value == null) {
                // Example: JndiName(remote absent) gives true, and JndiName(remote set) gives
                // false.
                result = annValue == null;
            } else if (annValue != null && value.equals(annValue.toString())) {
                result = true;
            }
        }
        return result;
    }
    
    private void validateEntityMethods(SourcePosition classPosition, Collection<? extends MethodDeclaration> methods, Messager m) {
        boolean hasPKField = false;
        for ( MethodDeclaration meth : methods) {
            // The bean passes as soon as one method has CmpField with primkeyField equal to the
            // string form of Constants.Bool.TRUE.
            if (hasAnnotationAttributeValue(meth, CmpField.class.getName(), "primkeyField", Constants.Bool.TRUE.toString(), m)) {
                hasPKField = true;
                break;
            }
         }
        
        // Raises the result to ERRORS and reports the error at the class position, not at any
        // method.
        if (!hasPKField) {
            setResult(CheckResult.ERRORS);
            m.printError(classPosition, getString("ejb.noPK"));
        }
    }
    
    private void validateEntityBean(TypeDeclaration td, Messager m) {
        // Entity beans get the primary-key check plus the common checks, and they must also have
        // both ejbCreate and ejbPostCreate.
        validateEntityMethods(td.getPosition(), td.getMethods(), m);
        
        validateJarSettings(td, m); 
        
        validateFileGenerationSettings(td, m);
        
        validateEJBCreate(td, m, true);
    }


    /**
     * returns the resource bundle for this class
     */
    private static ResourceBundle getResourceBundle() {
        // The bundle name is derived from the package, giving
        // com.bea.workshop.wls.ejb.core.apt.EJBCheckerResources. A missing bundle or key throws
        // MissingResourceException.
        return ResourceBundle.getBundle(EJBChecker.class.getPackage().getName()+".EJBCheckerResources");
    }

    private static String getFormattedString(String id, Object[] args) {
        String s = getResourceBundle().getString(id);
        // Fills MessageFormat placeholders such as {0} from args, in order.
        return MessageFormat.format(s, args);
    }

    private static String getString(String id) {
        return getResourceBundle().getString(id);
    }
}
