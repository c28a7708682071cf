package com.bea.workshop.common.util.fileio;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File system helpers.
 */
public class EclipseFileUtil {

    /**
     * Deletes the file, or the folder with all it holds.
     */
    public static void deleteFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }

    /**
     * Copies the file from to the file to; for a folder, each file below it whose name matches
     * nameRegex goes to the same place below to.
     */
    public static void copyFiles(File from, File to, String nameRegex) throws IOException {
        File[] children = from.listFiles();
        if (children != null) {
            for (File child : children) {
                copyFiles(child, new File(to, child.getName()), nameRegex);
            }
        } else if (from.getName().matches(nameRegex)) {
            to.getParentFile().mkdirs();
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
