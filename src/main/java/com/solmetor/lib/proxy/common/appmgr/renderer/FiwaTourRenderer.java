/*
 * Builds one confirm-complete task for each shipment list found under the documents' SubItems for
 * a delivery. Each shipment's DocShip fields fill a six-item checklist, and a fixed eight-item
 * problem checklist with blank or preset answers is attached. Each task is appended to the
 * caller's list, and its TaskContext is stored in the shared state under its task id. The delivery
 * id is parsed with Long.valueOf, so a non-numeric id throws NumberFormatException.
 */
package com.solmetor.lib.proxy.common.appmgr.renderer;

import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.IFvData;
import com.solmetor.lib.proxy.common.appmgr.DropdownChecklistItemHelper;

import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.Task;

import java.util.ArrayList;

public class FiwaTourRenderer extends CargoFleetTourRenderer {

    /**
     * One helper instance is shared by all shipments this renderer handles, and its selected item
     * is overwritten for each shipment before the dropdown value is produced.
     */
    DropdownChecklistItemHelper dclihLadehilfsmittel = new DropdownChecklistItemHelper("Europaletten*,Gitterboxen,Cheppaletten,H1-Paletten");

    @Override
    protected void insertTasksForShipments(FvDataList documents, String deliveryId, int deliveryIdx, ArrayList<Task> tasks) {
        FvDataList shipments = documents.getItem("SubItems", FvDataList.class);
        // Without a SubItems list, no tasks are added.
        if (shipments != null) {
            for (IFvData rawShipment : shipments) {
                // Entries that are not lists are skipped silently.
                if (rawShipment instanceof FvDataList) {
                    FvDataList shipment = (FvDataList) rawShipment;
                    // The task id is built from the shipment's feature, so a feature of 7 gives
                    // shipment/7; shipments with equal features end up with the same id.
                    String shipmentId = "shipment/" + shipment.getFeature();

                    // "shipping marks"? 162
                    String shipMarks = shipment.findValueAsString("DocShip/162", "");
                    // "Gross weight": 168
                    String grossWeight = shipment.findValueAsString("DocShip/168", "");
                    // 175 "Ladehilfsmittel"
                    String loadingAidType = shipment.findValueAsString("DocShip/175", "");
                    // "unit": 185
                    String unit = shipment.findValueAsString("DocShip/185", "");
                    // number of packages: e.g. 100 CT, 151 PL
                    String quantityPackages = shipment.findValueAsString("DocShip/186", "");
                    // quantity (interpret as goods quantity by the default)
                    String quantity = shipment.findValueAsString("DocShip/187", "");
                    // goods name
                    String goodsName = shipment.findValueAsString("DocShip/188", "");

                    // now we can create the task:
                    TaskContext taskContext = new TaskContext(mState, shipmentId, Long.valueOf(deliveryId), null, 0, 0, 0, 0, mAckDocumentFormatter);

                    // Add checklist: assume values of interest are
                    // 175 "Ladehilfsmittel"
                    // 188 "Inhalt"
                    // "Gross weight": 168

                    ArrayList<ChecklistItem> checkList = new ArrayList<>();

                    // Checklist ids and positions run from 0 to 5 in display order, and the values
                    // are the raw DocShip strings, which are empty when a field is absent.
                    checkList.add(ChecklistItem.createDummy("0", 0, "Menge Ladehilfsmittel", ChecklistItem.ValueType.QUANTITY_ACTUAL, quantityPackages, false));



                    // Runs before createChecklistValue on the shared helper, so the dropdown value
                    // is built after this shipment's loading-aid type has been applied.
                    dclihLadehilfsmittel.updateSelectedItem(loadingAidType, mContext);
                    checkList.add(ChecklistItem.createDummy("1", 1, "Ladehilfsmittel", ChecklistItem.ValueType.DROPDOWN, dclihLadehilfsmittel.createChecklistValue(mContext), false));


                    checkList.add(ChecklistItem.createDummy("2", 2, "Menge Inhalt", ChecklistItem.ValueType.QUANTITY_ACTUAL, quantity, false));
                    checkList.add(ChecklistItem.createDummy("3", 3, "Inhalt", ChecklistItem.ValueType.STRING, goodsName, false));
                    checkList.add(ChecklistItem.createDummy("4", 4, "Einheit", ChecklistItem.ValueType.STRING, unit, false));
                    // Gross weight is typed as INTEGER but is passed through unchanged as the
                    // DocShip 168 string.
                    checkList.add(ChecklistItem.createDummy("5", 5, "Gewicht [kg]", ChecklistItem.ValueType.INTEGER, grossWeight, false));

                    taskContext.setCheckList(checkList);

                    // Add problem checklist
                    ArrayList<ChecklistItem> problemChecklist = new ArrayList<>();
                    // Problem items start empty, except for the three dropdowns, which get preset
                    // values.
                    problemChecklist.add(ChecklistItem.createDummy("0", 0, "Anzahl Verpackungseinheiten", ChecklistItem.ValueType.INTEGER, "", false)); // 'ValAntVe'
                    problemChecklist.add(ChecklistItem.createDummy("1", 1, "Art der Verpackungseinheiten", ChecklistItem.ValueType.STRING, "", false)); // 'ValArtVe'
                    problemChecklist.add(ChecklistItem.createDummy("2", 2, "Inhalt", ChecklistItem.ValueType.STRING, "", false)); // 'ValInhalt'
                    problemChecklist.add(ChecklistItem.createDummy("3", 3, "Art des Schadens", ChecklistItem.ValueType.DROPDOWN, "Verlust*", false)); // 'ValCause'
                    problemChecklist.add(ChecklistItem.createDummy("4", 4, "Ursache des Schadens", ChecklistItem.ValueType.DROPDOWN, "Verpackungsschaden*", false)); // 'ValOutCl'
                    problemChecklist.add(ChecklistItem.createDummy("5", 5, "Verursacher der Schadens", ChecklistItem.ValueType.DROPDOWN, "Fremdverschulden*", false)); // 'ValOffiz'
                    problemChecklist.add(ChecklistItem.createDummy("6", 6, "Schadenshergang aus Sicht des Fahrers", ChecklistItem.ValueType.STRING, "", false)); // 'ValOpini'
                    problemChecklist.add(ChecklistItem.createDummy("7", 7, "Verbleib der besch\u00e4digten Ware", ChecklistItem.ValueType.STRING, "", false));
                    // 'ValVerbl'
                    taskContext.setProblemCheckList(problemChecklist);


                    // The shipping marks are passed as the first text argument, and the two after
                    // it are empty strings.
                    Task task = taskContext.createTask(deliveryIdx, Task.Mode.CONFIRM_COMPLETE, Task.State.OPEN, shipMarks, "", "");

                    task.setSuppressProblems(false); // keep problem reporting enabled
                    tasks.add(task);


                    // Stores the context in the shared renderer state, keyed by its task id.
                    mState.taskContexts.put(taskContext.getTaskId(), taskContext);
                }
            }
        }
    }

}
