/*
 * Accepts a file when its lower-cased name ends with "aac", so "TAKE.AAC" passes. Only the name is
 * checked.
 */
package com.telrenor.varecorder;

import java.io.File;
import java.io.FileFilter;

public class AudioFileFilter implements FileFilter {

    private final String[] okFileExtensions = new String[]{"aac"};

    public boolean accept(File file) {
        for (String extension : okFileExtensions) {
            if (file.getName().toLowerCase().endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

}
