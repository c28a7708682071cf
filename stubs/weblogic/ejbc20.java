package weblogic;

import java.io.File;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import weblogic.ejb.spi.WLDeploymentException;
import weblogic.utils.ErrorCollectionException;
import weblogic.utils.Getopt2;
import weblogic.utils.compiler.DefaultCompilerFactory;
import weblogic.utils.compiler.ICompilerInvoker;

/*
 * Stand-in for the WLS EJB compiler (stubs/). Arguments: the input folder, the output folder,
 * then options. For each bean in META-INF/ejb-jar.xml of the input folder whose ejb-class loads
 * from -classpath, it generates a subclass of the bean class named after the bean, compiles it
 * into the output folder (the source stays only with -keepgenerated), and writes _WL_GENERATED.
 * It never closes System.err nor exits.
 */
public class ejbc20 {

    private final String[] m_args;
    private DefaultCompilerFactory m_factory = new DefaultCompilerFactory();

    public ejbc20(String[] args) {
        m_args = args;
    }

    public void setClose(boolean close) {
    }

    public void setRunFromCmdLine(boolean runFromCmdLine) {
    }

    public void setCompilerFactory(DefaultCompilerFactory factory) {
        m_factory = factory;
    }

    public void run() throws Exception {
        Getopt2 opts = new Getopt2(m_args);
        ICompilerInvoker compiler = m_factory.makeCompilerInvoker(opts);
        File input = new File(opts.getArgs().get(0));
        File output = new File(opts.getArgs().get(1));
        output.mkdirs();
        ErrorCollectionException errors = new ErrorCollectionException();
        File descriptor = new File(input, "META-INF/ejb-jar.xml");
        if (!descriptor.isFile()) {
            errors.add(new Exception("No deployment descriptor " + descriptor));
            throw errors;
        }
        String classpath = opts.getOption("classpath");
        List<URL> urls = new ArrayList<URL>();
        for (String entry : classpath.split(File.pathSeparator)) {
            urls.add(new File(entry).toURI().toURL());
        }
        List<File> sources = new ArrayList<File>();
        NodeList classes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(descriptor)
                .getElementsByTagName("ejb-class");
        try (URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[urls.size()]), null)) {
            for (int i = 0; i < classes.getLength(); i++) {
                String beanClass = classes.item(i).getTextContent().trim();
                String ejbName = ((Element) classes.item(i).getParentNode()).getElementsByTagName("ejb-name").item(0).getTextContent().trim();
                Class<?> loaded;
                try {
                    loaded = loader.loadClass(beanClass);
                } catch (ClassNotFoundException | LinkageError e) {
                    errors.add(new WLDeploymentException("The bean class " + beanClass + " of EJB " + ejbName
                            + " is not on the classpath", e));
                    continue;
                }
                int dot = beanClass.lastIndexOf('.');
                String name = beanClass.substring(dot + 1) + "_" + ejbName.replaceAll("\\W", "_") + "_Impl";
                File source = new File(output, beanClass.substring(0, dot + 1).replace('.', '/') + name + ".java");
                source.getParentFile().mkdirs();
                // This stub gives the generated subclass an empty body, unlike the classes WLS's
                // EJB compiler generates, which carry the container's code for the bean.
                Files.writeString(source.toPath(), (dot < 0 ? "" : "package " + beanClass.substring(0, dot) + ";\n")
                        + "public " + (Modifier.isAbstract(loaded.getModifiers()) ? "abstract " : "") + "class " + name + " extends " + beanClass + " {\n}\n");
                sources.add(source);
            }
        }
        if (!errors.isEmpty()) {
            throw errors;
        }
        compiler.compile(sources, classpath, output);
        if (!opts.hasFlag("keepgenerated")) {
            for (File source : sources) {
                source.delete();
            }
        }
        Files.writeString(new File(output, "_WL_GENERATED").toPath(), "");
    }
}
