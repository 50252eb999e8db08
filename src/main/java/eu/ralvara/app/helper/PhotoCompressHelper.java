package eu.ralvara.app.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;

public class PhotoCompressHelper {

    private static final String TAG = "PhotoCompress";

    /**
     * Subsamples a taken photo relative to a 1000 px reference size, applies the exif rotation
     * and overwrites the file with the result
     * @param imageFile photo file to scale
     * @return uri of the scaled file, or null on failure
     */
    public static String executePhotoScalingTask(File imageFile){

        Bitmap scaledImageBitmap = null;

        try{

            // Get (exif) rotation information
            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            // Read before the file is overwritten below. A missing tag counts as normal
            // orientation.
            int exifOrientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            // Width/Height of image
            BitmapFactory.Options imageOptions = new BitmapFactory.Options();
            // The first pass reads only the dimensions and allocates no pixel memory.
            imageOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imageFile.getAbsolutePath(), imageOptions);
            int originalBitmapWidth = imageOptions.outWidth;
            int originalBitmapHeight = imageOptions.outHeight;

            // Decide how strongly subsampling should be used to get desired image
            int subsamplingFactor = Math.max(
                                            originalBitmapWidth/1000,
                                            originalBitmapHeight/1000);

            // Must be reset, otherwise the second decode also returns no bitmap.
            imageOptions.inJustDecodeBounds = false;
            // Integer division per side, so 4000x3000 gives max(4, 3) = 4. Images under 1000 px
            // give 0, which the decoder treats as 1, so no subsampling. The decoder rounds other
            // values down to a power of two, so 3 acts as 2.
            imageOptions.inSampleSize = subsamplingFactor;

            // Get reduced bitmap for purpose
            scaledImageBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), imageOptions);

            Log.d(TAG, "Subsampling bitmap with factor " + subsamplingFactor);

            // Image rotated?
            if(exifOrientation != ExifInterface.ORIENTATION_UNDEFINED){

                // Mirrored and transposed orientations map to 0 and stay unrotated.
                int rotation = getRotation(exifOrientation);

                if(rotation != 0){
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotation);
                    // Produces a new bitmap with the rotation applied to the pixels. Width and
                    // height swap for 90 degree turns.
                    scaledImageBitmap = Bitmap.createBitmap(scaledImageBitmap, 0, 0, scaledImageBitmap.getWidth(), scaledImageBitmap.getHeight(), matrix, true);

                    Log.d(TAG, "Bitmap was rotated");
                }
            }
        }catch(Exception e){

            Log.e(TAG, "Could not scale bitmap", e);

            return null;
        }

        if(scaledImageBitmap == null){

            Log.e(TAG, "Could not decode bitmap");

            return null;
        }

        FileOutputStream fileOutputStream = null;

        try{

            try{

                // Now save scaled down version of taken photo
                fileOutputStream = new FileOutputStream(imageFile);

                // 70% JPEG quality
                scaledImageBitmap.compress(Bitmap.CompressFormat.JPEG, 70, fileOutputStream);

                fileOutputStream.flush();

            }
            finally{

                if(fileOutputStream != null){
                    fileOutputStream.close();
                }
            }

        }catch(Exception e){

            Log.e(TAG, "Could not scale bitmap", e);

            return null;
        }

        // On success this is a file uri string for the same, now overwritten, file.
        return Uri.fromFile(imageFile).toString();
    }

    /**
     * Determines rotation info for Bitmap
     * @param exifOrientation exif orientation value
     * @return rotation in degrees
     */
    private static int getRotation(int exifOrientation){

        int rotation = 0;

        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotation = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotation = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                // A -90 degree turn equals 270 degrees clockwise.
                rotation = -90;
                break;
            default:
                // no rotation required
                break;
        }

        return rotation;
    }
}
