/*
 * Declares one method that takes an ack document FvDataList together with a list of checklist
 * items.
 */
package com.solmetor.lib.proxy.common.appmgr.renderer;

import com.torlerel.rt.core.fvdata.FvDataList;

import eu.ralvara.common.model.ChecklistItem;

import java.util.ArrayList;

public interface AckDocumentParser {

    void parseAckDocument(FvDataList list, ArrayList<ChecklistItem> checklistItems);
}
