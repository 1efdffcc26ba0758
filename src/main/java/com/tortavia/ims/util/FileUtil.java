/*
 * Finds the first file in a folder whose name ends with a given extension.
 */
package com.tortavia.ims.util;

import java.io.File;
import java.io.FilenameFilter;

public class FileUtil {

    /**
     * folderPath must end with a separator, which is cut to open the folder and kept in the
     * result; an empty path throws. Returns null when the path is no folder or nothing matches.
     */
    public static String getFile(String folderPath, String extension) {

        String theFileName=null;

        ExtFilter filter = new ExtFilter(extension);

        File dir = new File(folderPath.substring(0,folderPath.length()-1));
        if (dir.isDirectory() == false) {
        } else {
            // list out all the file name and filter by the extension
            String[] list = dir.list(filter);

            for (int i = 0, il = list.length; i < il; i = i + 1) {
            	// File.list promises no order, so which match comes first is not fixed.
            	if(i==0) {
            		theFileName=folderPath+list[i];
            		break;
            	}
            }
        }

        return theFileName;
    }

    public static class ExtFilter implements FilenameFilter {
        private String ext;

        public ExtFilter(String ext) {
            this.ext = ext;
        }

        @Override
        public boolean accept(File dir, String name) {
            // Case-sensitive suffix match: ".jpg" rejects "A.JPG".
            return (name.endsWith(ext));
        }
    }

}
