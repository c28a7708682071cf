package weblogic.utils.compiler;

import java.io.File;
import java.util.List;

import weblogic.utils.ErrorCollectionException;

/* Stand-in for WLS's Java compiler front (stubs/). */
public interface ICompilerInvoker {

    void compile(List<File> sources, String classpath, File outputDir) throws ErrorCollectionException;
}
