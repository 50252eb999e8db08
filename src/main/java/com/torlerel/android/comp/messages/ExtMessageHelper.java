/*
 * Keeps process-wide static state for composing an extended message (the draft text, a list of
 * attachments and a one-shot camera file handoff) and converts messages to and from JSON of type
 * driver_msg. The synchronized attachment methods share the list and an add counter, and
 * resetAttachments clears both to start a new draft. buildJsonStringFromMessage writes outgoing
 * JSON from a text and an attachment list. getMessageFromJson parses incoming JSON into a Message
 * whose content ends with the attachment names.
 */
package com.torlerel.android.comp.messages;

import com.torlerel.rt.core.util.StringUtils;

import eu.ralvara.common.model.Attachment;
import eu.ralvara.common.model.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExtMessageHelper {

    public static final int DB_MESSAGE_TYPE_TEXT = 1;
    public static final int DB_MESSAGE_TYPE_EXTMSG = 3;

    public static final String REFID_MSG_PICTURES = "msg_pic";

    private static ArrayList<Attachment> attachments = null;
    /**
     * Counts every add since the last reset and is never lowered by removeAttachment, so after two
     * adds and one removal getNextAttmNumber gives 3 while getNumAttachments gives 1.
     */
    private static int numAttachmentsAdded = 0; //needed to have uniq int number for string id for ArrayList<Attachment> attachments
    private static File requestedFile = null;
    private static String messageText = "";

    /**
     * Hands the file over once: the field is cleared, so a second call returns null until
     * requestFileFormCamera stores another file.
     */
    public static File receiveRequestedFile() {
        File f = requestedFile;
        requestedFile = null;
        return f;
    }

    public static void requestFileFormCamera(File file) {
        requestedFile = file;
    }

    /**
     * Returns the shared list itself, or null when nothing was added since the last reset.
     */
    public static synchronized ArrayList<Attachment> getActiveAttachments() {
        return attachments;
    }

    public static synchronized int getNumAttachments() {
        if (attachments!=null) return attachments.size();
        else return 0;
    }

    public static synchronized int getNextAttmNumber() {
        return numAttachmentsAdded+1;
    }

    public static synchronized void resetAttachments() {
        attachments = null;
        numAttachmentsAdded = 0;
    }

    /**
     * The list is created on the first add, and the returned index is 0 for the first attachment
     * after a reset.
     */
    public static synchronized int addAttachment(Attachment attm) {
        if (attachments == null) {
            attachments = new ArrayList<Attachment>();
        }
        attachments.add(attm);
        numAttachmentsAdded++;
        return attachments.size() - 1;
    }

    /**
     * Removes only the first attachment with a matching refid and returns at once.
     */
    public static synchronized void removeAttachment(String refid) {
        if(attachments != null && attachments.size()>0 ) {
            Iterator<Attachment> i = attachments.iterator();
            while (i.hasNext()) {
                Attachment attm = i.next();
                if(attm != null && refid.equals(attm.getRefId())) {
                    attachments.remove(attm);
                    return;
                }
            }
        }
    }

    /**
     * Returns the position of the renamed attachment, or -1 when the list is null or empty, refid
     * or newName is empty, or nothing matches; null entries are skipped but still counted in the
     * position.
     */
    public static synchronized int editAttachmentName(String refid, String newName) {
        if (attachments != null && attachments.size() > 0 && !StringUtils.isEmpty(refid) && !StringUtils.isEmpty(newName)) {
            int i = 0;
            Iterator<Attachment> iterator = attachments.iterator();
            while (iterator.hasNext()) {
                Attachment attm = iterator.next();
                if (attm != null && refid.equals(attm.getRefId())) {
                    attm.setName(newName);
                    return i;
                }
                i++;
            }
        }
        return -1;
    }

    /**
     * Text, name and refid are escaped with JSONObject.quote, and every attachment is written as a
     * photo of filetype jpg whatever it holds. With text Hi, no attachments and default locale
     * de_DE the result is {"type":"driver_msg","ver":"1.0","text":"Hi","lang":"de_DE"}.
     */
    public static String buildJsonStringFromMessage(String text, ArrayList<Attachment> attachs) {
        String jsonString="";

        jsonString = "{\"type\":\"driver_msg\",\"ver\":\"1.0\",\"text\":" + JSONObject.quote(text);
        jsonString += ",\"lang\":\""+ Locale.getDefault().toString() + "\"";

        if(attachs!= null && attachs.size()>0) {
            boolean isFirstItem = true;
            jsonString += ",\"attachments\":[";
            Iterator<Attachment> i = attachs.iterator();
            while (i.hasNext()) {
                Attachment attm = i.next();
                if(isFirstItem) {
                    isFirstItem = false;
                } else {
                    jsonString += ",";
                }
                jsonString += "{";
                jsonString += "\"type\":\""+ Attachment.attachmentType.photo.toString()+"\"";
                jsonString += ",\"filetype\":\"" + Attachment.attachmentFileType.jpg.toString() + "\"";//TODO : verschiedene dateitypen
                jsonString += ",\"name\":" + JSONObject.quote(attm.getName());
                jsonString += ",\"refid\":" + JSONObject.quote(attm.getRefId());
                jsonString += "}";
            }
            jsonString += "]";

        }
        jsonString += "}";

        return jsonString;
    }

    /**
     * Any exception, such as non-JSON rcData, is swallowed and the Message returns with whatever
     * was set before. With text Hello, attachments a.jpg and b.jpg and attmMsg Files, the content
     * is Hello, a blank line, Files, then one bullet line per name.
     */
    public static Message getMessageFromJson(String rcData, String attmMsg){

        Message msg = new Message();
        try {
            JSONObject messageObject = new JSONObject(rcData);
            ArrayList<Attachment> attmList = null;
            String attmFileNames = "";
            if(messageObject.has("attachments")) {
                JSONArray attm = messageObject.getJSONArray("attachments");
                if(attm != null && attm.length()>0) {
                    attmList = new ArrayList<Attachment>();
                    for (int i= 0; i< attm.length(); i++) {
                        JSONObject obj = (JSONObject) attm.get(i);
                        if( obj != null) {
                            String name = "";
                            if(obj.has("name")) {
                                name = obj.getString("name");
                            }
                            String refid = "";
                            if(obj.has("refid")) {
                                refid = obj.getString("refid");
                            }
                            Attachment attachment = new Attachment(refid, name, "");
                            attmList.add(attachment);
                            attmFileNames += "\n • " + name;

                        }
                    }
                }
            }
            msg.setAttachments(attmList);
            if(messageObject.has("text")) {
                String text = messageObject.getString("text");
                // An attachment without a name still adds a bullet line, so the label is appended
                // whenever any attachment object was parsed.
                if(!StringUtils.isEmpty(attmFileNames)) {
                    text += "\n\n"+attmMsg; //TODO translate
                    text += attmFileNames;
                }
                msg.setContent(text);
            }
        } catch(Exception e) {
            //rcData is FvDataList
        }

        return msg;
    }

    public static void setMessageText(String text) {
        messageText = text;
    }

    public static String getMessageText() {
        return messageText;
    }
}
