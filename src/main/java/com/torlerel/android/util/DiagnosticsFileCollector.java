package com.torlerel.android.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Helper class to create a diagnostic report (zip file).
 */
public class DiagnosticsFileCollector {
    //////////////////////////////
    // Static methods

    /**
     * Creates a ZIP file with diagnostics information: logs, sqlite and crash reports.
     * @param context Android context for this app.
     * @return The file name of the diag file or null on error;
     */
    public static String buildDiagnosticsReportArchive(Context context) {

        // Open a ZIP file as stream.
        File zipFile = buildZipFileNameAndPath();
        // Returns null when the zip file cannot be created or finished. Other failures only leave
        // entries out of the archive.
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(zipFile);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        ZipOutputStream zut = new ZipOutputStream(fos);
        zut.setLevel(Deflater.BEST_COMPRESSION);

        // Fill e.g. dbs, logcat, crash reports.
        addDbsToZip(context, zut);
        addCrashReportsToZip(zut);
        addLogcatToZip(zut);
        addLogFilesToZip(zut);

        // Close ZIP file again.
        boolean finished = true;
        try {
            zut.close();
        } catch (Exception e) {
            e.printStackTrace();
            finished = false;
        }
        try {
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!finished) {
            return null;
        }
        // Make ZIP file visible if connected over USB.
        String fileName = zipFile.toString();
        // No callback is passed, so this method returns before the scan finishes.
        MediaScannerConnection.scanFile(context, new String[] { fileName }, null, null);

        // Return file name.
        return zipFile.getName();
    }

    /**
     * Creates the file name of the ZIP file based on the current date and time.
     * E.g. diag_report_2016-01-12_1134.diag
     * Returns the ZIP file in the external storage directory.
     */
    static File buildZipFileNameAndPath() {

        File externalDir = Environment.getExternalStorageDirectory();
        // The name has minute resolution, so a second report in the same minute overwrites the
        // first.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HHmm", Locale.US);
        String fileName = "diag_report_" + sdf.format(new Date()) + ".diag";

        return new File(externalDir, fileName);
    }

    static void addDbsToZip(Context context, ZipOutputStream zut) {

        // Get the database files from the private app directory.
        String fileNames[] = context.databaseList(); // private app data
        File files[] = new File[fileNames.length];
        for (int i = 0; i < fileNames.length; ++i) {
            files[i] = context.getDatabasePath(fileNames[i]);
        }

        addFilesToZip(files, "DBs", zut);
    }

    static void addCrashReportsToZip(ZipOutputStream zut) {
        File externalDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        // Crash reports from both prefixes share the CrashReports folder.
        File[] files = getFilesInDirectory(externalDir, "proxy_fleetdev_crash_", ".txt");
        addFilesToZip(files, "CrashReports", zut);

        // Support crash reports of proxy_standalone, too.
        files = getFilesInDirectory(externalDir, "proxy_standalone_crash_", ".txt");
        addFilesToZip(files, "CrashReports", zut);
    }

    /** Adds all proxy_fleetdev*.log and proxy_standalone*.log files from directory Download to zut. */
    static void addLogFilesToZip(ZipOutputStream zut) {

        File externalDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File[] files = getFilesInDirectory(externalDir, "proxy_fleetdev", ".log");
        // Add proxy_fleetdev log files to zut.
        addFilesToZip(files, "LogFiles", zut);

        files = getFilesInDirectory(externalDir, "proxy_standalone", ".log");
        // Add proxy_standalone log files to zut.
        addFilesToZip(files, "LogFiles", zut);
    }

    /** Gets all files in parentDir whose file name begins with filePatternPrefix and ends with filePatternPostfix. */
    static File[] getFilesInDirectory(File parentDir, final String filePatternPrefix, final String filePatternPostfix) {

        // Returns null if parentDir cannot be listed. addFilesToZip accepts that.
        return parentDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathName) {

                String fileName = pathName.getName();
                return (fileName.startsWith(filePatternPrefix) && fileName.endsWith(filePatternPostfix));
            }
        });
    }

    static void addFilesToZip(File[] files, String zipPrefix, ZipOutputStream zut) {

        // listFiles() yields null if the directory cannot be read
        if (files == null) {
            return;
        }

        // Fill ZIP file.
        for (File file : files) {
            // A failing file is skipped and the rest are still added. A repeated entry name makes
            // putNextEntry throw, so that file is skipped.
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                // A null prefix puts the file at the archive root, e.g. "DBs" gives "DBs/name".
                String zipPath = ((zipPrefix != null) ? zipPrefix + "/" : "") + file.getName();
                zut.putNextEntry(new ZipEntry(zipPath));
                int length;
                byte[] buffer = new byte[1024];
                // read returns -1 only at end of file, and a 0-byte read writes nothing.
                while ((length = fis.read(buffer)) >= 0)
                    zut.write(buffer, 0, length);
                zut.closeEntry();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    static void addLogcatToZip(ZipOutputStream zut) {

        String logCatOutput = exportLogcat();
        ZipEntry entry = new ZipEntry("logcat.txt");
        byte[] logCatBytes = logCatOutput.getBytes();
        entry.setSize(logCatBytes.length);
        try {
            zut.putNextEntry(entry);
            zut.write(logCatBytes);
            zut.closeEntry();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static String exportLogcat() {
        // -d dumps the current buffer and exits, so the read loop below ends. threadtime adds
        // date, time, pid and tid to each line.
        String logcatCmd = "logcat -d -v threadtime";
        String logCatOutput;
        Process process = null;
        BufferedReader bufferedReader = null;
        try {
            process = Runtime.getRuntime().exec(logcatCmd);

            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            StringBuilder log = new StringBuilder();
            String line = "";
            while ((line = bufferedReader.readLine()) != null) {
                log.append(line).append("\n");
            }
            logCatOutput = log.toString();
        } catch (Exception e) {
            // On failure, the error text is stored as logcat.txt instead of the log.
            logCatOutput = "Exception in DiagnosticsFileCollector.exportLogcat():\n"
                    + e.getMessage() + "\n";
            logCatOutput += Log.getStackTraceString(e);
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (process != null) {
                process.destroy();
            }
        }
        return logCatOutput;
    }
}
