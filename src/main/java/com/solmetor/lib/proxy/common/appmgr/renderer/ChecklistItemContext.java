/*
 * Pairs a checklist item with its stop id and task id; all three fields are final and set once by
 * the constructor.
 */
package com.solmetor.lib.proxy.common.appmgr.renderer;

import eu.ralvara.common.model.ChecklistItem;

class ChecklistItemContext {

    final String stopId;
    final String taskId;
    final ChecklistItem checklistItem;

    ChecklistItemContext(String stopId, String taskId, ChecklistItem checklistItem) {
        this.stopId = stopId;
        this.taskId = taskId;
        this.checklistItem = checklistItem;
    }
}
