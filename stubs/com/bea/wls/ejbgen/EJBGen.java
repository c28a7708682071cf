package com.bea.wls.ejbgen;

import com.bea.util.jam.JClass;
import com.bea.util.jam.mutable.MAnnotation;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/*
 * Stand-in for EJBGen (stubs/): from the weblogic.ejbgen annotations of the given classes it
 * writes ejb-jar.xml and weblogic-ejb-jar.xml into -descriptorDir. It knows only the options the
 * plug-in passes.
 */
public class EJBGen {

    private static final String EJBGEN = "weblogic.ejbgen.";
    private static final List<String> FLAGS = Arrays.asList("-forceGeneration", "-ejbgenQuiet", "-wls9", "-ddOnlyGen");
    private static final List<String> VALUED = Arrays.asList("-source", "-descriptorDir");
    /** The bean annotations and the ejb-jar.xml element of each. */
    private static final String[][] KINDS = { { "Session", "session" }, { "Entity", "entity" }, { "MessageDriven", "message-driven" } };

    /**
     * Unlike EJBGen, which also writes the home and component interfaces of each bean unless
     * -ddOnlyGen is given, this stub only writes the two descriptors. Its flags and the value of
     * -source change nothing.
     */
    public static void main(String[] args, GeneratedFileInfo[] infos) throws EJBGenException {
        File descriptorDir = new File(".");
        for (int i = 0; i < args.length; i++) {
            if (VALUED.contains(args[i]) && i + 1 < args.length) {
                if (args[i].equals("-descriptorDir")) {
                    descriptorDir = new File(args[i + 1]);
                }
                i++;
            } else if (!FLAGS.contains(args[i])) {
                throw new EJBGenException("Unknown option: " + args[i]);
            }
        }
        try {
            Document ejbJar = newDocument("ejb-jar");
            // This stub writes the ejb-jar root element without the XML namespace of the EJB 2.1
            // schema, whereas EJB 2.1 descriptors are written in that namespace.
            ejbJar.getDocumentElement().setAttribute("version", "2.1");
            Element beans = append(ejbJar.getDocumentElement(), "enterprise-beans");
            Document wlsJar = newDocument("weblogic-ejb-jar");
            Map<String, Object> jarSettings = new LinkedHashMap<String, Object>();
            Set<String> names = new HashSet<String>();
            for (GeneratedFileInfo info : infos) {
                JClass jc = info.getJClass();
                for (String[] kind : KINDS) {
                    MAnnotation bean = jc.getAnnotation(EJBGEN + kind[0]);
                    if (bean == null) {
                        continue;
                    }
                    String name = String.valueOf(bean.getValue("ejbName"));
                    if (!names.add(name)) {
                        throw new EJBGenException("Duplicate ejb-name " + name + " in " + jc.getQualifiedName());
                    }
                    Element element = append(beans, kind[1]);
                    append(element, "ejb-name", name);
                    append(element, "ejb-class", jc.getQualifiedName());
                    if (kind[1].equals("session")) {
                        append(element, "session-type", "STATEFUL".equals(bean.getValue("type")) ? "Stateful" : "Stateless");
                    }
                    Element wlsBean = append(wlsJar.getDocumentElement(), "weblogic-enterprise-bean");
                    append(wlsBean, "ejb-name", name);
                    MAnnotation jndi = jc.getAnnotation(EJBGEN + "JndiName");
                    append(wlsBean, "jndi-name", jndi == null ? null : jndi.getValue("remote"));
                    append(wlsBean, "local-jndi-name", jndi == null ? null : jndi.getValue("local"));
                }
                MAnnotation settings = jc.getAnnotation(EJBGEN + "JarSettings");
                for (String member : new String[] { "createTables", "disableWarning", "ejbClientJar", "enableBeanClassRedeploy" }) {
                    if (settings != null && settings.getValue(member) != null) {
                        jarSettings.put(member, settings.getValue(member));
                    }
                }
            }
            append(ejbJar.getDocumentElement(), "ejb-client-jar", jarSettings.remove("ejbClientJar"));
            for (Map.Entry<String, Object> setting : jarSettings.entrySet()) {
                append(wlsJar.getDocumentElement(), setting.getKey().replaceAll("([A-Z])", "-$1").toLowerCase(), setting.getValue());
            }
            descriptorDir.mkdirs();
            write(ejbJar, new File(descriptorDir, "ejb-jar.xml"));
            write(wlsJar, new File(descriptorDir, "weblogic-ejb-jar.xml"));
        } catch (EJBGenException e) {
            throw e;
        } catch (Exception e) {
            throw new EJBGenException(e.toString());
        }
    }

    private static Document newDocument(String root) throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        document.appendChild(document.createElement(root));
        return document;
    }

    private static Element append(Element parent, String name) {
        return (Element) parent.appendChild(parent.getOwnerDocument().createElement(name));
    }

    /** Appends an element holding the value, unless the value is null or empty. */
    private static void append(Element parent, String name, Object value) {
        if (value != null && value.toString().length() > 0) {
            append(parent, name).setTextContent(value.toString());
        }
    }

    private static void write(Document document, File file) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        transformer.transform(new DOMSource(document), new StreamResult(file));
    }
}
