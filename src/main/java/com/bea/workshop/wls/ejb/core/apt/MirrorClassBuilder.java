/*
 * Feeds JAM from the APT mirror. build looks up a class declaration by qualified name and walks
 * its annotations. For each one in the weblogic.ejbgen package whose annotation class this plug-in
 * can load, it copies the values written in the source into a JAM class. Each value is stored as a
 * string and typed by the element's return type. Unknown names and non-class types give null, and
 * methods, fields and annotations of other packages are left out.
 */
package com.bea.workshop.wls.ejb.core.apt;

import com.bea.util.jam.JClass;
import com.bea.util.jam.JamClassBuilder;
import com.bea.util.jam.mutable.MAnnotatedElement;
import com.bea.util.jam.mutable.MAnnotation;
import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.declaration.AnnotationMirror;
import com.sun.mirror.declaration.AnnotationTypeDeclaration;
import com.sun.mirror.declaration.AnnotationTypeElementDeclaration;
import com.sun.mirror.declaration.AnnotationValue;
import com.sun.mirror.declaration.ClassDeclaration;
import com.sun.mirror.declaration.TypeDeclaration;

import java.util.Map;

/**
 * JAM class builder over the APT mirror: the class of a name gets the class-level
 * weblogic.ejbgen annotations of its declaration, with their written values.
 */
public class MirrorClassBuilder extends JamClassBuilder {

    /**
     * The trailing dot keeps a package such as weblogic.ejbgenx from matching.
     */
    private static final String EJBGEN_PACKAGE = "weblogic.ejbgen.";

    private AnnotationProcessorEnvironment m_env;

    public MirrorClassBuilder(AnnotationProcessorEnvironment env) {
        m_env = env;
    }

    /**
     * Returns null when the name has no class declaration.
     */
    public JClass build(String packageName, String className) {
        // The default package has an empty name, so the class name stands alone. For example,
        // ("sample", "AccountBean") gives sample.AccountBean and ("", "X") gives X.
        String name = packageName.length() == 0 ? className : packageName + "." + className;
        TypeDeclaration td = m_env.getTypeDeclaration(name);
        // A null lookup result or an interface declaration fails this test and gives null.
        if (!(td instanceof ClassDeclaration)) {
            return null;
        }
        JClass dest = new JClass(name);
        for (AnnotationMirror ann : td.getAnnotationMirrors()) {
            // An annotation type with no declaration gives a null name and is skipped.
            String annName = getQualifiedName(ann);
            if (annName != null && annName.startsWith(EJBGEN_PACKAGE)) {
                try {
                    // Class.forName uses this class's own loader, so only annotations whose
                    // classes are on the plug-in's class path get copied.
                    updateEJBGenClassAnnotations(dest, (ClassDeclaration) td, Class.forName(annName));
                } catch (ClassNotFoundException e) {
                    // an annotation this plug-in does not know is left out
                }
            }
        }
        return dest;
    }

    /**
     * Copies the written values of the class's ejbgenAnnClass annotation into dest.
     */
    protected void updateEJBGenClassAnnotations(MAnnotatedElement dest,
                                                ClassDeclaration cd,
                                                Class ejbgenAnnClass) {
        for (AnnotationMirror ann : cd.getAnnotationMirrors()) {
            if (ejbgenAnnClass.getName().equals(getQualifiedName(ann))) {
                MAnnotation destAnn = dest.findOrCreateAnnotation(ejbgenAnnClass.getName());
                // getElementValues holds only the elements written in the source, so default
                // values never reach the JAM annotation.
                for (Map.Entry<AnnotationTypeElementDeclaration, AnnotationValue> entry : ann.getElementValues().entrySet()) {
                    // The element's return type, such as java.lang.String or an enum, is loaded
                    // through the JAM context and tags the value. The value itself is stored as
                    // its String.valueOf text.
                    JClass type = _ctx.getClassLoader().loadClass(entry.getKey().getReturnType().toString());
                    destAnn.setSimpleValue(entry.getKey().getSimpleName(),
                            String.valueOf(entry.getValue().getValue()), type);
                }
            }
        }
    }

    private static String getQualifiedName(AnnotationMirror ann) {
        AnnotationTypeDeclaration decl = ann.getAnnotationType().getDeclaration();
        // A null declaration gives a null name, which both callers treat as not matching.
        return decl == null ? null : decl.getQualifiedName();
    }
}
