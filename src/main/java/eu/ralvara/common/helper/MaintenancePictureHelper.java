package eu.ralvara.common.helper;

public class MaintenancePictureHelper {    // File reference id prefixes for GwBox
    // position pics, Pictures (photos), the signature field and EIPL pictures
    public final static String FileRefIdPrefixGwBox = "GWBox";
    public final static String FileRefIdPrefixPhotos = FileRefIdPrefixGwBox + "_Pictures";
    public final static String FileRefIdPrefixSignature = FileRefIdPrefixGwBox + "_ReportSignature";
    public final static String FileRefIdPrefixInstallPos = FileRefIdPrefixGwBox+"_position_";
    /**
     * Expands to "GWBox_Pictures_EIPL_", which itself starts with the photos prefix, so test for
     * EIPL before testing for photos.
     */
    public final static String FileRefIdPrefixEipl = FileRefIdPrefixPhotos+"_EIPL_";

}
