/*
 * Wraps Android external-storage lookups and java.io file and stream constructors behind static
 * methods. Where the SDK levels differ, it uses the platform API on newer levels and builds the
 * path by hand on older ones. Callers resolve a directory or File here and then open streams
 * through the same class.
 */
package com.solmetor.app.android.core.helper;

import android.app.Application;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class FileAccessHelper {

    /**
     * Below KitKat the platform constant for this folder does not exist, so the literal folder
     * name is used; both give a name relative to a storage root.
     */
    public static String getEnvironmentDocuments() {
        String docs = "Documents";
        if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT ) {
            docs =  Environment.DIRECTORY_DOCUMENTS;
        }
        return docs;
    }

    /**
     * On KitKat and later the platform resolves the public directory. Earlier levels join the
     * storage root and dir with "/", e.g. root /sdcard and "Documents" give /sdcard/Documents.
     */
    public static File getExternalStoragePublicDirectory(String dir) {
        File fileSDCardDirectory = null;
        if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT ) {
            fileSDCardDirectory = Environment.getExternalStoragePublicDirectory(dir);
        } else {
            File sdCardRoot = Environment.getExternalStorageDirectory();
            fileSDCardDirectory = FileAccessHelper.getFile(sdCardRoot + "/" + dir);
        }
        return fileSDCardDirectory;
    }

    public static File getExternalStorageDirectory() {
        return Environment.getExternalStorageDirectory();
    }

    /**
     * getExternalFilesDir returns null when shared storage is unavailable; new File with a null
     * parent then treats name as a plain relative path.
     */
    public static File getExternalFile(Application application, String type, String name) throws NullPointerException {
        File extDir;
        if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT ) {
            extDir =  application.getExternalFilesDir(type);
        } else {
            extDir = application.getExternalFilesDir(type);
        }
        return new File(extDir, name);
    }

    public static File getFile(File parent, String name) throws NullPointerException {
        return new File(parent, name);
    }

    public static File getFile(String path) throws NullPointerException {
        return new File(path);
    }

    /**
     * With append true, bytes go after the existing content; with false, the file is truncated. A
     * missing file is created, but a missing parent directory or a directory path raises
     * FileNotFoundException.
     */
    public static FileOutputStream getFileOutputStream(String path, boolean append) throws FileNotFoundException, SecurityException{
        return new FileOutputStream(path, append);
    }

    /**
     * The single-argument constructor never appends, so an existing file is truncated.
     */
    public static FileOutputStream getFileOutputStream(File file) throws FileNotFoundException, SecurityException {
        return new FileOutputStream(file);
    }

    public static FileInputStream getFileInputStream(File file) throws FileNotFoundException, SecurityException {
        return new FileInputStream(file);
    }
}
