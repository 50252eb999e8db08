/*
 * Carries an image File in a public final field, fixed at construction.
 */
package eu.ralvara.app.event;

import java.io.File;

public class MaintenancePictureEvent {

    public final File imageFile;

    public MaintenancePictureEvent( File imageFile) {
        this.imageFile = imageFile;
    }

}
