/*
 * Static file helpers: recursive delete and copy of files or directory trees, a single-file byte
 * copy, and extraction of a zip archive into a folder. copyRecursive recreates directories and
 * hands each plain file to copyFile. unzip streams each archive entry to disk and reports a path
 * built from its first entry.
 */
package io.pellatro.mapwizesdk.api;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

class FileUtils {
    /**
     * Deletes children before the directory itself, because a directory must be empty to be
     * deleted; the result reflects only the final delete, and a missing path counts as success.
     */
    static boolean deleteRecursive(File fileOrDirectory) {
        if (!fileOrDirectory.exists()) {
            return true;
        }
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        return fileOrDirectory.delete();
    }

    static void copyFile(File src, File dst) throws FileNotFoundException, IOException {
        InputStream inputStream = new FileInputStream(src);
        OutputStream outputStream = new FileOutputStream(dst);

        // transfer bytes from the inputfile to the outputfile
        byte[] buffer = new byte[1024];
        int length;
        // read returns -1 at end of stream, and the loop stops on any count that is not positive.
        while ((length = inputStream.read(buffer)) > 0) {
            outputStream.write(buffer, 0, length);
        }

        // Close the streams
        inputStream.close();
        outputStream.close();
    }

    /**
     * Returns the target location joined with the first entry name that is not under __MACOSX, or
     * null when the archive has no such entry.
     */
    static String unzip(String _zipFile, String _targetLocation) throws Exception {

        //new file name
        String packageFolderName = null;

        FileInputStream fin = new FileInputStream(_zipFile);
        ZipInputStream zin = new ZipInputStream(fin);
        ZipEntry ze;
        while ((ze = zin.getNextEntry()) != null) {

            // Skips the metadata entries that macOS archivers add under __MACOSX.
            if ((_targetLocation + ze.getName()).contains("__MACOSX")) {
                continue;
            }

            if (packageFolderName == null) {
                packageFolderName = _targetLocation + ze.getName();
                File dirFolder = new File(packageFolderName);
                if (dirFolder.exists()) {
                    dirFolder.delete();
                }
            }

            if (ze.isDirectory()) {
                FileUtils.createDirectory(_targetLocation, ze.getName());
            } else {

                // Appending File.separator to the canonical root means a sibling such as target2
                // does not pass the prefix check for target.
                File outputFile = new File(_targetLocation + "/" + ze.getName());
                // Skip entries that would be written outside the target location
                if (!outputFile.getCanonicalPath().startsWith(new File(_targetLocation).getCanonicalPath() + File.separator)) {
                    continue;
                }

                FileOutputStream fout = new FileOutputStream(outputFile);
                BufferedOutputStream bufout = new BufferedOutputStream(fout);
                byte[] buffer = new byte[1024];
                int read = 0;
                while ((read = zin.read(buffer)) != -1) {
                    bufout.write(buffer, 0, read);
                }

                // Ends the current entry before getNextEntry moves on; the inner loop read until
                // -1, which marks the end of this entry, not of the archive.
                zin.closeEntry();
                bufout.close();
                fout.close();
            }

        }
        zin.close();

        return packageFolderName;
    }

    private static void createDirectory(String _targetLocation, String _name) {
        File f = new File(_targetLocation + _name);
        if(!f.isDirectory()) {
            f.mkdirs();
        }
    }

    /**
     * Walks a directory tree, creating missing target directories and copying each file with
     * copyFile, which overwrites an existing target file.
     */
    static void copyRecursive(File sourceLocation, File targetLocation)
            throws IOException {

        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists()) {
                targetLocation.mkdirs();
            }

            String[] children = sourceLocation.list();
            for (int i = 0; i < children.length; i++) {
                copyRecursive(new File(sourceLocation, children[i]),
                        new File(targetLocation, children[i]));
            }
        } else {
            FileUtils.copyFile(sourceLocation, targetLocation);
        }
    }
}
