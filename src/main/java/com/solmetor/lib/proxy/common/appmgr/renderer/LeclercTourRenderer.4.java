package com.solmetor.lib.proxy.common.appmgr.renderer;

import android.content.Context;
import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.fvdata.FvDataList;
import com.torlerel.rt.core.fvdata.FvDataString;
import com.torlerel.rt.core.fvdata.IFvData;
import com.torlerel.rt.core.util.StringUtils;
import com.solmetor.lib.proxy.common.R;
import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.ListItem;
import eu.ralvara.common.model.Task;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Renders Leclerc tours with the Leclerc list item layout and the Leclerc problem checklist.
 */
class LeclercTourRenderer extends CargoFleetTourRenderer {

    @Override
    public ArrayList<ListItem> createTourList(FvDataList tours)
    {
        ArrayList<ListItem> items = new ArrayList<>();

        // Stays null when tours is null or has no job list model, so an empty list is returned.
        FvDataList tour = null;
        if (tours != null)
        {
            tour = tours.findItem("ViewBindings/JobList/Model", FvDataList.class);
        }

        if (tour != null && tour.size() > 0)
        {
            Iterator<IFvData> iter = tour.iterator();
            while (iter.hasNext())
            {
                IFvData item = iter.next();
                if (item instanceof FvDataList)
                {
                    FvDataList stop = (FvDataList) item;
                    FvDataString scheduleNo = stop.getItem("ItemNo", FvDataString.class);
                    // Stops without an ItemNo are skipped, so not every stop in the model gets a
                    // list item.
                    if (scheduleNo != null)
                    {
                        ListItem listItem = new ListItem();

                        // The stop's feature name becomes the unique id that later lookups use for
                        // this item.
                        listItem.setUniqueId(item.getFeature());
                        String schNo = RendererUtils.cutPrefixFromJobNumber(scheduleNo.mValue);
                        listItem.setDescription(schNo);
                        listItem.setAppState(stop.getValueAsString("AppState", ""));
                        listItem.setState(stop.getValueAsString("StateID", ""));
                        listItem.setTokens(createTokenMap(stop));
                        listItem.setLayoutRes("item_listitem_leclerc");

                        items.add(listItem);
                    }
                }
            }
        }

        return items;
    }

    /**
     * The first acknowledged document whose DocAck has type "18" decides the result. Later
     * documents are not read.
     */
    private String getActualTourVehicle(FvDataList fiveViewData, String current, Context context)
    {
        if (fiveViewData != null && fiveViewData.size() > 0)
        {
            Iterator<IFvData> iter = fiveViewData.iterator();
            while (iter.hasNext())
            {
                IFvData documentItem = iter.next();
                if (documentItem instanceof FvDataList)
                {
                    FvDataList document = (FvDataList) documentItem;
                    // A document without ackState reads as "n/a" and so counts as unacknowledged.
                    String ackState = document.getValueAsString("ackState", "n/a");
                    if (ackState.equals("1"))
                    {
                        FvDataList docAck = document.getItem("DocAck", FvDataList.class);
                        if (docAck != null)
                        {
                            String type = docAck.getValueAsString("170", "");
                            String vehicle = docAck.getValueAsString("171", "");
                            if ("18".equals(type))
                            {
                                // An empty vehicle value differs from a non-empty current value,
                                // so it is still reported as changed.
                                if (!vehicle.equals(current))
                                {
                                    return vehicle + " " + context.getResources().getString(R.string.lc_changed_asset);
                                }
                                return current;
                            }
                        }
                    }
                }
            }
        }

        return current;
    }

    /**
     * Same scan as the vehicle check, but for type "19". The new trailer is read from key "174".
     */
    private String getActualTourTrailer(FvDataList fiveViewData, String current, Context context)
    {
        // set once an acknowledged document without a trailer change was seen
        boolean ackFound = false;
        if (fiveViewData != null && fiveViewData.size() > 0)
        {
            Iterator<IFvData> iter = fiveViewData.iterator();
            while (iter.hasNext())
            {
                IFvData assetItem = iter.next();
                if (assetItem instanceof FvDataList)
                {
                    FvDataList asset = (FvDataList) assetItem;
                    String ackState = asset.getValueAsString("ackState", "n/a");
                    if (ackState.equals("1"))
                    {
                        FvDataList docAck = asset.getItem("DocAck", FvDataList.class);
                        if (docAck != null)
                        {
                            String type = docAck.getValueAsString("170", "");
                            String toTrailer = docAck.getValueAsString("174", "");
                            if ("19".equals(type))
                            {
                                if (!toTrailer.equals(current))
                                {
                                    return toTrailer + " " + context.getResources().getString(R.string.lc_changed_asset);
                                }
                                return current;
                            }
                        }
                        // Also reached when an acknowledged document has no DocAck.
                        ackFound = true;
                    }
                }
            }
        }

        // Acknowledged documents exist but none changed the trailer, while a trailer is still set.
        // This is reported as a change to no trailer.
        if (ackFound && !StringUtils.isEmpty(current))
        {
            return context.getResources().getString(R.string.lc_no_trailer) + " " + context.getResources().getString(R.string.lc_changed_asset);
        }

        return current;
    }

    protected ArrayList<ChecklistItem> createProblemChecklist(FvDataList data)
    {
        String refId = "";
        // A null data list, a missing DocTp or a missing "164" is logged here. refId then stays
        // empty and the photo refId becomes just "prob_".
        try
        {
            FvDataList docTpv = (FvDataList) data.getItemOrThrow("DocTp");
            refId = docTpv.getItemOrThrow("164").getValue();
        } catch (Exception e)
        {
            Trace.e("LeclercTourRenderer", "Problem reading RefId for photo checklistitem in problem checklist", e);
        }

        ArrayList<ChecklistItem> items = new ArrayList<>();
        // Comma-separated dropdown options. Only the first option carries a "*".
        String reasons = mContext.getString(R.string.lc_cutomer_not_found) + "*," +
                mContext.getString(R.string.lc_shipment_refused) + "," +
                mContext.getString(R.string.lc_shipment_defective) + "," +
                mContext.getString(R.string.lc_misc);
        items.add(ChecklistItem.createDummy("0", 0, mContext.getString(R.string.reason),
                ChecklistItem.ValueType.DROPDOWN, reasons, false));
        items.add(ChecklistItem.createDummy("1", 1, mContext.getString(R.string.lc_shipment_notes),
                ChecklistItem.ValueType.STRING, "", false));
        ChecklistItem photoItem = ChecklistItem.createDummy("photo_prob", 2, mContext.getString(R.string.problem_photo),
                ChecklistItem.ValueType.PICTURE, null, false);
        photoItem.setRefId("prob_" + refId);
        // Up to three problem photos can be attached.
        photoItem.setMaxEntries(3);
        items.add(photoItem);
        return items;
    }

    /**
     * Precondition: mState.taskContexts must hold an entry for the task's unique id. The context
     * and the task get the same list instance.
     */
    private void updateChecklistItems4Task(ArrayList<ChecklistItem> items, Task task) {
        if (items == null || task == null) {
            return;
        }
        String uniqueId = task.getUniqueId();
        mState.taskContexts.get(uniqueId).setCheckList(items);
        task.setChecklist(items);
    }

    private static boolean requiresDepCheckUpdate(Task task, String categoryName) {
        // Only TourStart tasks qualify. categoryName must not be null once the task matches.
        // "dc_trailer" is matched without a leading underscore.
        return task != null && task.getUniqueId().endsWith("/TourStart") && (categoryName.endsWith("_fahrzeugDokumente") ||
                categoryName.endsWith("_fahrzeugausruestung") || categoryName.endsWith("_ladungssicherungsmittel") ||
                categoryName.endsWith("_fahrzeugSichtpruefung") || categoryName.endsWith("_reinigung") ||
                categoryName.endsWith("dc_trailer") || categoryName.endsWith("_fs_beschaedigungKarosserie"));

    }
}
