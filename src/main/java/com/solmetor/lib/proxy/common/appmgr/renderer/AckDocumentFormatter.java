/*
 * Turns an ack state and its three checklists into an FvDataList document. The short overload
 * forwards with null location, date and note, and the full one returns null unless an
 * implementation overrides it.
 */
package com.solmetor.lib.proxy.common.appmgr.renderer;

import com.torlerel.rt.core.fvdata.FvDataList;

import eu.ralvara.common.model.ChecklistItem;

import java.util.ArrayList;

public interface AckDocumentFormatter {

    default FvDataList createAckDocument(int ackState, ArrayList<ChecklistItem> checklist, ArrayList<ChecklistItem> problemChecklist, ArrayList<ChecklistItem> signedChecklist) {
        return createAckDocument(ackState, checklist, problemChecklist, signedChecklist, null, null, null, null);
    }

    default FvDataList createAckDocument(int ackState, ArrayList<ChecklistItem> checklist, ArrayList<ChecklistItem> problemChecklist, ArrayList<ChecklistItem> signedChecklist, String lat, String lng, String ackDate, String note) {
        return null;
    }
}
