/*
 * Builds and sends the JSON metadata that describes picture attachments.
 * buildAttachmentsFromRefIds turns reference ids into Attachment entries.
 * buildAttachmentMetadataMsg renders an orders_attm object by string concatenation, quoting values
 * with JSONObject.quote. sendPicMetaDataMsgToBackend wraps that JSON, together with the driver id
 * and total vehicle distance, into a token list sent as message 130. buildAndSendMetadata chains
 * the last two, and the static Ctx counter is shared by every send in the process.
 */
package com.torlerel.android.comp.picmgr;

import android.util.Log;

import com.torlerel.android.util.DriverIdHelper;
import com.torlerel.android.util.GatsMacroSender;
import com.torlerel.rt.comp.datamgr.IDataMgr;
import com.torlerel.rt.comp.datamgr.Signal;
import com.torlerel.rt.comp.datamgr.SignalStatus;
import com.torlerel.rt.core.fvdata.FvDataFloat;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.util.StringUtils;

import eu.ralvara.common.model.Attachment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class PicMetaMsgHelper {

    private static final String TAG = " PicMetaMsgHlp";
    /**
     * Post-incremented on each send to label messages picmeta_0, picmeta_1 and so on. It is never
     * reset while the class stays loaded.
     */
    private static int Ctx = 0;

    /**
     * Appends one Attachment per ref id, all with the same name and types and a null third
     * argument. The given list is mutated and returned. A new list is created only when the given
     * list is null and refIds is non-empty, so a null list with empty refIds returns null. refIds
     * must not be null.
     */
    public static List<Attachment> buildAttachmentsFromRefIds(List<Attachment> attachments,
                                                              List<String> refIds,
                                                              String name,
                                                              Attachment.attachmentType attachType,
                                                              Attachment.attachmentFileType fileType) {

        if (attachments == null) attachments = null;
        if (refIds.size() > 0) {
            if (attachments == null)
                attachments = new ArrayList<>();
            for (String refId : refIds) {
                Attachment attachment = new Attachment(refId, name, null, attachType, fileType);
                attachments.add(attachment);
            }
        }
        return attachments;
    }

    public static void buildAndSendMetadata(String tourId, String stopId, String shipmentId, String ack, String taskId, String time, List<Attachment> attachments){

        String attachmentsData = buildAttachmentMetadataMsg(tourId, stopId, shipmentId, ack, taskId, time, attachments);
        sendPicMetaDataMsgToBackend(attachmentsData);

    }

    public static String buildAttachmentMetadataMsg(String tourId,
                                        String stopId,
                                        String shipmentId,
                                        String ack,
                                        String taskId, // orders taskId, maybe empty
                                        String time,
                                        List<Attachment> attachments)
    {
        // Fields with empty values are left out entirely, so only type, ver and lang are always
        // present. For example, with only tourId T1 and one attachment that has refId R and
        // nothing else, the result is
        // {"type":"orders_attm","ver":"1.0","tourid":"T1","lang":"en_US","attachments":[{"refid":"R"}]},
        // where lang depends on the default locale.
        String metaData = "{\"type\":\"orders_attm\",\"ver\":\"1.0\"";
        if (!StringUtils.isEmpty(tourId)) {
            metaData += ",\"tourid\":" + JSONObject.quote(tourId);
        }
        if (!StringUtils.isEmpty((stopId))) {
            metaData += ",\"stopid\":" + JSONObject.quote(stopId);
        }
        if (!StringUtils.isEmpty((shipmentId))) {
            metaData += ",\"shipid\":" + JSONObject.quote(shipmentId);
        }
        if (!StringUtils.isEmpty((ack))) {
            metaData += ",\"ack\":" + JSONObject.quote(ack);
        }
        if (!StringUtils.isEmpty((taskId))) {
            metaData += ",\"taskid\":" + JSONObject.quote(taskId);
        }
        if (!StringUtils.isEmpty(time)) {
            metaData += ",\"time\":" + JSONObject.quote(time);
        }
        // Locale.toString gives forms such as en_US, and the value is inserted without
        // JSONObject.quote.
        metaData += ",\"lang\":\"" + Locale.getDefault().toString() + "\"";
        // attachments must not be null. An empty list omits the attachments key.
        if (attachments.size() > 0) {
            metaData += ",\"attachments\":[";
            boolean first = true;
            for (Attachment attachment : attachments) {
                if (!first) {
                    metaData += ",";
                } else {
                    first = false;
                }
                metaData += "{";
                // mdEntry collects the optional keys in the order type, filetype, name. It stays
                // null when none apply, so no stray comma precedes refid, which is always written
                // last.
                String mdEntry = null;
                if (attachment.getType() != null) {
                    mdEntry = "\"type\":" + JSONObject.quote(attachment.getType().toString());
                }
                if (attachment.getFileType() != null) {
                    if (mdEntry != null) {
                        mdEntry += ",";
                    } else {
                        mdEntry = "";
                    }
                    mdEntry += "\"filetype\":" + JSONObject.quote(attachment.getFileType().toString());
                }
                if ((attachment.getName() != null) && (attachment.getName().length() > 0)) {
                    if (mdEntry != null) {
                        mdEntry += ",";
                    } else {
                        mdEntry = "";
                    }
                    mdEntry += "\"name\":" + JSONObject.quote(attachment.getName());
                }
                metaData += (mdEntry != null ? mdEntry + "," : "") + "\"refid\":" + JSONObject.quote(attachment.getRefId());
                metaData += "}";
            }
            metaData += "]";
        }
        metaData += "}";

        return metaData;
    }

    private static void sendPicMetaDataMsgToBackend(String metaDataJson)
    {

        try {
            FvDataList list = new FvDataList("Tokens");
            // Fallbacks keep every token present: the driver id becomes unknown and the distance 0
            // when they are unavailable.
            String driver1Id = DriverIdHelper.getDriver1IdFromDataMgr();
            if(StringUtils.isEmpty(driver1Id)) {
                driver1Id = "unknown";
            }
            String distTotal = "0";
            IDataMgr dataMgr = (IDataMgr) com.torlerel.rt.core.Runtime.getComponent("DataMgr");
            if(dataMgr != null) {
                Signal distTotalSig = dataMgr.getSignal("int_TotalVehDist");
                if ((distTotalSig.getStatus() == SignalStatus.VALID) && (distTotalSig.getValue() instanceof FvDataFloat)) {
                    // The distance is rounded up to a whole number and sent as text; for example,
                    // 12345.2 becomes 12346.
                    distTotal = String.valueOf((long) Math.ceil(((FvDataFloat) distTotalSig.getValue()).mValue));
                }
            }

            // Token keys 160, 165 and 170 carry the driver id, the distance and the metadata JSON,
            // in that order.
            list.insertItem(new FvDataString("160", driver1Id));
            list.insertItem(new FvDataString("165", distTotal));
            list.insertItem(new FvDataString("170", metaDataJson));


            boolean success = GatsMacroSender.sendGatsMessageToBackend(130L, 7L, "picmeta_" + Ctx++, 1, list);
            Log.d(TAG, "sendPicMetaDataMsgToBackend: send m130 success:" + success);

        } catch (Exception e) {
            Log.e(TAG, "sendPicMetaDataMsgToBackend: send m130 Exception:", e);
        }
    }
}
