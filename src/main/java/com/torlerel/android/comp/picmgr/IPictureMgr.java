package com.torlerel.android.comp.picmgr;

import java.io.File;
import java.util.List;

public interface IPictureMgr {

    String SHORT_NAME = "PicMgr";

    /**
     * Subdirectory of the app's external files dir that holds the pictures.
     */
    String PICTURE_DIR = "pictures/";

    /**
     * Whole fragment sizes, header and file name included.
     */
    int FRAGMENT_SIZE_LEGACY = 900;
    int FRAGMENT_SIZE = 990;

    /**
     * @return a list of URIs formatted strings, or an empty list
     */
    List<String> getFileUris(String strRefId);

    /**
     * @return a list of file names (no URIs), or an empty list
     */
    List<String> sendPictures(String strRefId);

    File getOutDir();

    void deletePictures(String strRefId);

}
