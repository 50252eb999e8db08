/*
 * Checks file access in three places one after another: the public downloads folder, the public
 * documents folder and a new folder under external storage. In each place it checks that the
 * folder is a readable, writable, listable directory, writes a known byte count to a test file,
 * checks the length, and then deletes the file. Any failed check returns an error at once and
 * skips the later checks; all messages share one builder that also records section headers. Only a
 * full pass gives success.
 */
package com.solmetor.app.android.core.test;

import android.os.Environment;

import com.solmetor.app.android.core.helper.FileAccessHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SystemTestFileAccess extends SystemTestBase {
    public SystemTestFileAccess(){
        id = "FileAccessHelper";
        description = "tests if we can help ourselves to some file access";
        preconditions = "-sample precondition text-\n1. prepare yourself\n2. push da button\n3. ...\n4. profit";
    }
    public SystemTestFileAccess getCopy(){
        SystemTestFileAccess rv = new SystemTestFileAccess();
        rv.result.setValue(result.getResultState());
        rv.result.setMessage(result.getMessage());
        return rv;
    }
    public SystemTestResult run(){
        SystemTestMessageBuilder sb = new SystemTestMessageBuilder(this);
        try{
            sb.addLine("test public download dir access");
            // A null directory, or one that is not a directory, not writable, not readable or not
            // listable, fails the test before any file is written.
            File f = FileAccessHelper.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if(f==null)return SystemTestResult.createError(sb.build("can not access public download folder"));
            if(!f.isDirectory())return SystemTestResult.createError(sb.build("can not access public download folder - directory status"));
            if(!f.canWrite())return SystemTestResult.createError(sb.build("can not access public download folder - write access"));
            if(!f.canRead())return SystemTestResult.createError(sb.build("can not access public download folder - read access"));
            // listFiles returns null when the directory cannot be listed, even if the permission
            // checks above passed.
            if(f.listFiles()==null)return SystemTestResult.createError(sb.build("can not access public download folder - file list"));
            File tf = FileAccessHelper.getFile(f,"testfile.txt");
            if(tf==null) return SystemTestResult.createError(sb.build("can not create new file in public download folder"));
            try{
                // This first write replaces any existing content, so the later length check is not
                // upset by an old file of the same name.
                FileOutputStream fos = FileAccessHelper.getFileOutputStream(tf.getPath(), false);
                if(fos==null) return SystemTestResult.createError(sb.build("can not getFileOutputStream on new file"));
                try{
                    // The seven ASCII characters encode to one byte each, which gives the length
                    // of 7 checked below.
                    fos.write("-Horst-".getBytes());
                }finally{
                    // Closing in finally flushes the bytes before length is read and releases the
                    // stream even if write throws.
                    fos.close();
                }
                if(!tf.isFile())return SystemTestResult.createError(sb.build("new file not marked as file"));
                if(!tf.canRead())return SystemTestResult.createError(sb.build("can not access new file - read access"));
                if(!tf.canWrite())return SystemTestResult.createError(sb.build("can not access new file - write access"));
                if(tf.length()!=7)return SystemTestResult.createError(sb.build("new file length does not match expactation"));

                // The second open must append: the check below expects 7 + 16 bytes, and
                // overwriting would leave only 16.
                fos = FileAccessHelper.getFileOutputStream(tf.getPath(), true);
                if(fos==null) return SystemTestResult.createError(sb.build("can not getFileOutputStream on new file(append)"));
                try{
                    // A newline plus three copies of the five-letter word is 1 + 15 = 16 bytes, so
                    // the file must then hold 23.
                    fos.write("\nHorstHorstHorst".getBytes());
                }finally{
                    fos.close();
                }
                if(!tf.canRead())return SystemTestResult.createError(sb.build("can not access new file - read access(2)"));
                if(tf.length()!=(7+16))return SystemTestResult.createError(sb.build("new file length does not match expectation after 2nd write"));
                // Deleting the file leaves the folder unchanged for the next run; an early error
                // return leaves the file in place.
                if(!tf.delete())return SystemTestResult.createError(sb.build("failed to delete test file in download folder"));
            }catch(Exception ex){
                return SystemTestResult.createError(sb.build("Exception during FileOutputStream test"));
            }

            sb.addLine("test public documents dir access");
            String docPath = FileAccessHelper.getEnvironmentDocuments();
            // The path must not be empty before it is passed on below as the public directory
            // type.
            if(docPath.isEmpty())return SystemTestResult.createError(sb.build("can not access public documents folder path"));
            f = FileAccessHelper.getExternalStoragePublicDirectory(FileAccessHelper.getEnvironmentDocuments());
            if(f==null)return SystemTestResult.createError(sb.build("can not access public documents folder"));
            if(!f.isDirectory())return SystemTestResult.createError(sb.build("can not access public documents folder - directory status"));
            if(!f.canWrite())return SystemTestResult.createError(sb.build("can not access public documents folder - write access"));
            if(!f.canRead())return SystemTestResult.createError(sb.build("can not access public documents folder - read access"));
            if(f.listFiles()==null)return SystemTestResult.createError(sb.build("can not access public documents folder - file list"));
            tf = FileAccessHelper.getFile(f,"testfile.txt");
            if(tf==null) return SystemTestResult.createError(sb.build("can not create new file in public documents folder"));
            try{
                FileOutputStream fos = FileAccessHelper.getFileOutputStream(tf.getPath(), false);
                if(fos==null) return SystemTestResult.createError(sb.build("can not getFileOutputStream on new file in docs"));
                try{
                    // The same write, append and length sequence as for downloads: 7 bytes, then
                    // 23 after appending.
                    fos.write("-Horst-".getBytes());
                }finally{
                    fos.close();
                }
                if(!tf.isFile())return SystemTestResult.createError(sb.build("new file in docs not marked as file"));
                if(!tf.canRead())return SystemTestResult.createError(sb.build("can not access new file in docs - read access"));
                if(!tf.canWrite())return SystemTestResult.createError(sb.build("can not access new file in docs - write access"));
                if(tf.length()!=7)return SystemTestResult.createError(sb.build("new file in docs length does not match expactation"));

                fos = FileAccessHelper.getFileOutputStream(tf.getPath(), true);
                if(fos==null) return SystemTestResult.createError(sb.build("can not getFileOutputStream on new file(append) in docs"));
                try{
                    fos.write("\nHorstHorstHorst".getBytes());
                }finally{
                    fos.close();
                }
                if(!tf.canRead())return SystemTestResult.createError(sb.build("can not access new file in docs - read access(2)"));
                if(tf.length()!=(7+16))return SystemTestResult.createError(sb.build("new file in docs length does not match expectation after 2nd write"));
                if(!tf.delete())return SystemTestResult.createError(sb.build("failed to delete test file in docs folder"));
            }catch(Exception ex){
                return SystemTestResult.createError(sb.build("Exception during FileOutputStream docs test"));
            }



            sb.addLine("test external dir access");
            // The folder name carries a timestamp precise to the second, with no colons, so runs
            // in different seconds use different folders.
            String exportname = "/export_"+(new SimpleDateFormat("yyyy-MM-dd'T'HHmmss", Locale.US)).format(new Date());
            String exportPath = FileAccessHelper.getExternalStorageDirectory().getAbsolutePath()+exportname;
            // The suffix check confirms that the name was appended to the absolute external
            // storage path.
            if(exportPath==null || !exportPath.endsWith(exportname))return SystemTestResult.createError(sb.build("failed to get export file name on externaldir"));
            File expDir = FileAccessHelper.getFile(exportPath);
            if(expDir == null)return SystemTestResult.createError(sb.build("failed to get export file name on externaldir"));
            // An existing folder is removed first because mkdirs returns false for a directory
            // that already exists; File.delete also fails on a folder that is not empty, which
            // ends the test here.
            if(expDir.exists() && !expDir.delete())return SystemTestResult.createError(sb.build("failed to delete export_test folder1"));
            if(!expDir.mkdirs())return SystemTestResult.createError(sb.build("can not create export_test folder"));
            if(!expDir.isDirectory())return SystemTestResult.createError(sb.build("can not access public export folder - directory status"));
            if(!expDir.canWrite())return SystemTestResult.createError(sb.build("can not access public export folder - write access"));
            if(!expDir.canRead())return SystemTestResult.createError(sb.build("can not access public export folder - read access"));
            if(expDir.listFiles()==null)return SystemTestResult.createError(sb.build("can not access public export folder - file list"));

            File f3 = FileAccessHelper.getFile(expDir,"testfile.txt");
            if(f3==null)return SystemTestResult.createError(sb.build("can not create new file in public documents folder"));
            try{
                FileOutputStream fos = FileAccessHelper.getFileOutputStream(f3.getPath(), false);
                // Only one write is made here, so the checks after the try expect exactly 7 bytes.
                if(fos==null) return SystemTestResult.createError(sb.build("can not getFileOutputStream on new file in docs"));
                try{
                    fos.write("-Horst-".getBytes());
                }finally{
                    fos.close();
                }
            }catch(Exception ex){
                return SystemTestResult.createError(sb.build("Exception during FileOutputStream export test"));
            }
            // These checks sit outside the inner try, so an exception from them is caught by the
            // outer handler and reported with its message.
            if(!f3.exists())return SystemTestResult.createError(sb.build("new file in exports does not exist"));
            if(!f3.canRead())return SystemTestResult.createError(sb.build("can not access new file in exports - read access"));
            if(f3.length()!=7)return SystemTestResult.createError(sb.build("new file in exports length does not match expectation after write"));
            File[] okFileList = expDir.listFiles();
            if(okFileList==null)return SystemTestResult.createError(sb.build("can not access public export folder - file list 2"));
            // The folder was freshly created and holds only the test file, so any count other than
            // one fails.
            if(okFileList.length!=1)return SystemTestResult.createError(sb.build("failed to find at least one file in export folder after creating it"));
            if(!f3.delete())return SystemTestResult.createError(sb.build("failed to delete test file in export folder"));
            // The folder can be deleted only once the file inside it is gone, so the file is
            // deleted first.
            if(!expDir.delete())return SystemTestResult.createError(sb.build("failed to delete export_test folder2"));
        }catch(Exception ex){
            // The outer handler catches anything not handled by a section, including exceptions
            // from the folder checks, and adds the exception message.
            return SystemTestResult.createError(sb.build("exception in test: "+ex.getMessage()));
        }
        // Reached only after all three sections pass and every test file and the export folder
        // have been deleted.
        return SystemTestResult.createSuccess(sb.build("great success!"));
    }
}
