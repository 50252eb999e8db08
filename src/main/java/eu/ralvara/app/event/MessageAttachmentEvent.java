/*
 * Carries an attachment image File in a public final field, fixed at construction.
 */
package eu.ralvara.app.event;

import java.io.File;

public class MessageAttachmentEvent {

	public final File imageFile;

	public MessageAttachmentEvent( File imageFile ) {
		this.imageFile = imageFile;
	}


}
