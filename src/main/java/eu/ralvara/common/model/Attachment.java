/*
 * Describes a file attached to a message by reference id, name and URL, with an optional kind and
 * file format; only the name can change, and both constructors route it through the clipping
 * setter.
 */
package eu.ralvara.common.model;

import java.io.Serializable;

public class Attachment implements Serializable {
    private final String refid;
    private       String name;
    private final String url;
    private final attachmentType type;
    private final attachmentFileType fileType;

    public enum attachmentType {
        photo,      // photo (jpg) to take with Camera
        signature,  // signature
        document;   // PDF document

    }

    public enum attachmentFileType {
        jpg, png, pdf
    }

    /**
     * Type and file type stay null here, so callers of getType and getFileType must handle null.
     */
    public Attachment(String refId, String name, String url) {
        this.refid = refId;
        this.setName(name);
        this.url = url;
        this.type = null;
        this.fileType = null;
    }
    public Attachment(String refId, String name, String url,
                      attachmentType type, attachmentFileType fileType) {
        this.refid = refId;
        this.setName(name);
        this.url = url;
        this.type = type;
        this.fileType = fileType;
    }

    public String getRefId() {
        return this.refid;
    }
    public String getName() {
        return this.name;
    }
    /**
     * A name longer than Message.MAX_LEN_ATTACHMENT_NAME keeps only its first that many
     * characters; null and shorter names are stored unchanged.
     */
    public void setName(String name) {
        if (name != null && name.length() > Message.MAX_LEN_ATTACHMENT_NAME) {
            this.name = name.substring(0, Message.MAX_LEN_ATTACHMENT_NAME);
        } else {
            this.name = name;
        }
    }
    public String getUrl() {
        return this.url;
    }
    public attachmentType getType() { return this.type; }
    public attachmentFileType getFileType() { return this.fileType; }
}
