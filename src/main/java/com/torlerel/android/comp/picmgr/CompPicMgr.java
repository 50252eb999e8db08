/*
 * Manages picture files kept in a pictures directory under the app's external files dir and sends
 * them to the backend. Files belong to a reference id through a name prefix. getFileUris lists
 * matching files as file URIs and deletePictures removes them. sendPictures hands each match to
 * sendPictureM57, which reads the file whole, splits it into fragments built by PicMgrHelper,
 * sends each fragment as an M57 message through GatsMacroSender and then deletes the file. The
 * directory is emptied when the component is constructed and created in onLoad.
 */
package com.torlerel.android.comp.picmgr;

import android.content.Context;
import android.net.Uri;

import com.torlerel.android.util.GatsMacroSender;
import com.torlerel.rt.core.Component;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataArray;
import com.torlerel.rt.core.msg.ETFMessage;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class CompPicMgr extends Component implements IPictureMgr {

    private static final String TAG = "PicMgr";

    private Context mContext = null;
    /**
     * This is the total fragment size, including header and file name, that is handed to
     * PicMgrHelper. The legacy default is always replaced by the constructor argument.
     */
    private int FRAGMENT_SIZE_IN_USE = FRAGMENT_SIZE_LEGACY;

    public CompPicMgr(String shortName, Context context, int fragmentSize) {

        super(shortName);
        // mContext is assigned before the purge below because getOutDir dereferences it.
        mContext = context;
        // purge pictures dir
        deleteFilesInDir(getOutDir());
        FRAGMENT_SIZE_IN_USE = fragmentSize;
    }

    /**
     * mkdirs does nothing when the directory already exists. The constructor's purge skips a
     * missing directory, so a first run with no directory still works.
     */
    @Override
    public void onLoad() {
        // create dir
        getOutDir().mkdirs();
    }


    @Override
    public List<String> getFileUris(final String strRefId) {

        List<String> uris = new ArrayList<>();

        // Prefix matching here is case-sensitive, unlike sendPictures and deletePictures, which
        // lower-case both sides. A null id or a missing directory yields an empty list.
        if(null != strRefId){
            File[] pictures = getOutDir().listFiles( new FileFilter() {

                @Override
                public boolean accept(File file) {
                    return file.getName().startsWith(strRefId);
                }
            });
            if(null != pictures){
                for(File f : pictures){
                    uris.add(Uri.fromFile(f).toString());
                }
            }
        }

        return uris;
    }


    @Override
    public List<String> sendPictures(final String strRefId) {

        // File.list does not define the order of names. Every matched file is sent and then
        // deleted by sendPictureM57, so a second call with the same id finds nothing.
        List<String> files = new ArrayList<>();

        if(null != strRefId){
            String[] pictures =
                    getOutDir().list( new FilenameFilter() {
                        public boolean accept(File dir, String name) {

                            return name.toLowerCase().startsWith(strRefId.toLowerCase());
                    }});

            if(null != pictures){
                for(String s : pictures){
                    Trace.i(TAG, "Sending picture: " + s);

                    files.add(s);
                    sendPictureM57(s);
                }
            }
        }
        return files;
    }

    @Override
    public File getOutDir() {
        return new File(mContext.getExternalFilesDir(null), PICTURE_DIR);
    }

    private void sendPictureM57(String fileName) {

        File file = null;
        try{
            file = new File(getOutDir().getPath(), fileName);
        }
        catch(Exception ex){
        }

        if(null == file){
            return;
        }

        // The whole file is read into one array before fragmenting, so memory use equals the file
        // size.
        int len = (int) file.length();
        byte[] fullFileBytes = new byte[len];
        BufferedInputStream bufferedInputStream = null;
        try {
            bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
            bufferedInputStream.read(fullFileBytes, 0, fullFileBytes.length);
        }
        catch (Exception e) {
            Trace.e(TAG, "sendPictureM57::Error reading picture file", e);
        }
        finally {
            if(null != bufferedInputStream){
                try {
                    bufferedInputStream.close();
                }
                catch (Exception e) {
                    Trace.e(TAG, "sendPictureM57::Error closing picture file", e);
                }
            }
        }

        int nFileBlock;
        if(len > 0){

            byte[] fileNameBytes = null;
            try {
                fileNameBytes = fileName.getBytes("ISO-8859-1");
            } catch (UnsupportedEncodingException e) {
                fileNameBytes = null;
            }

            // A result of 0 means the name plus the 7-byte header leaves no room in a fragment,
            // and nothing is sent. For example, fragment size 900 with a 20-byte name gives 873
            // data bytes, so a 2000-byte file needs ceil(2000/873) = 3 blocks.
            int nFragmentSize = PicMgrHelper.getFragmentSize2Use(fileNameBytes, FRAGMENT_SIZE_IN_USE);
            if(nFragmentSize > 0){
                // calculate number of fragments
                nFileBlock = (int)Math.ceil((double)(len)/(nFragmentSize));

                for(int nBlock = 0; nBlock < nFileBlock; ++nBlock){

                    FvDataArray da = PicMgrHelper.getFragmentByteArray(fullFileBytes,
                            fileNameBytes,
                            nBlock,
                            nFileBlock,
                            nFragmentSize,
                            len);

                    // The label counts blocks from 1, e.g. M57:pic.jpg:1/3, while the binary
                    // header written by PicMgrHelper counts them from 0.
                    GatsMacroSender.sendGatsMessageToBackend(
                            57L,
                            2L,
                            "M57:" + fileName + ":" + String.valueOf((nBlock + 1)) + "/" + String.valueOf(nFileBlock),
                            10,
                            da);
                }
            }
        }

        // The file is deleted whether or not any fragment was sent, including empty files and
        // files whose name leaves no room for data.
        Trace.i(TAG, "delete file after sending: " +
                Boolean.toString(file.delete()));
    }

    /**
     * File.delete fails on non-empty subdirectories, so only plain files and empty directories are
     * removed. A missing directory is skipped.
     */
    private void deleteFilesInDir(File dir){
        if(null != dir){
            if(dir.isDirectory()){
                File[] files = dir.listFiles();
                if(null != files){
                    for(File f : files){
                        f.delete();
                    }
                }
            }
        }
    }

    @Override
    public void deletePictures(final String strRefId) {
        if(null != strRefId){
            String[] pictures =
                    getOutDir().list( new FilenameFilter() {
                        public boolean accept(File dir, String name) {

                            return name.toLowerCase().startsWith(strRefId.toLowerCase());
                        }});

            if(null != pictures){
                for(String s : pictures){
                    Trace.i(TAG, "deleting picture: " + s);

                    // A failed delete is only logged, and the loop moves on to the next match.
                    File file = new File(getOutDir().getPath(), s);
                    try{
                        if(!file.delete()){
                            Trace.i(TAG, "Error: failed to delete picture: " + s);
                        }
                    }
                    catch(Exception ex){
                        Trace.e(TAG, "Error: failed to delete picture: " + s);
                    }
                }
            }
        }
    }

    @Override
    public void trigger(ETFMessage msg) {

    }

    @Override
    public void onTimer(int id) {

    }
}
