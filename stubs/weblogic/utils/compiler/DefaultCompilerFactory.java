package weblogic.utils.compiler;

import java.util.Arrays;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import weblogic.utils.ErrorCollectionException;
import weblogic.utils.Getopt2;

/*
 * Stand-in for WLS's compiler factory (stubs/): its compilers run the JDK's javax.tools compiler,
 * at the JDK's own language level, and report each compile error as one error.
 */
public class DefaultCompilerFactory {

    public ICompilerInvoker makeCompilerInvoker(Getopt2 opts) {
        return (sources, classpath, outputDir) -> {
            JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
            DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();
            StandardJavaFileManager files = javac.getStandardFileManager(null, null, null);
            boolean compiled = javac.getTask(null, files, diagnostics,
                    Arrays.asList("-classpath", classpath, "-d", outputDir.getPath()), null,
                    files.getJavaFileObjectsFromFiles(sources)).call();
            if (!compiled) {
                ErrorCollectionException errors = new ErrorCollectionException();
                for (Diagnostic<? extends JavaFileObject> diagnostic : diagnostics.getDiagnostics()) {
                    errors.add(new Exception(diagnostic.toString()));
                }
                throw errors;
            }
        };
    }
}
