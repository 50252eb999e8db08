/*
 * Wraps one checklist question: its title and description resource ids, value type, current
 * answer, optional free text and picture reference. It converts this into a ChecklistItem model
 * for display. Every constructor funnels into init, which decides where the answer lives: a
 * DropdownChecklistItemHelper for dropdowns, a plain string for the other types. setValue, reset
 * and getValue then dispatch on the value type, so boolean, dropdown and other answers are each
 * read and written their own way. createCLI snapshots the current state into a new ChecklistItem
 * on each call.
 */
package com.solmetor.lib.proxy.common.appmgr.drivertask;

import android.content.Context;

import com.solmetor.lib.proxy.common.R;
import com.solmetor.lib.proxy.common.appmgr.DropdownChecklistItemHelper;

import eu.ralvara.common.model.ChecklistItem;
import eu.ralvara.common.model.ChecklistItem.ValueType;

public class ChecklistItemWrapper {

    public String id;
    public int resIdTitle=0;
    public int resIdDescription=0;
    public boolean compulsory;
    public ValueType valueType;
    /**
     * Raw answer for non-dropdown types; stays null for dropdowns, whose answer is held by dclih.
     */
    private String value;
    /**
     * Free text attached to the answer; it is passed into the ChecklistItem and cleared by reset.
     */
    private String value2;
    private DropdownChecklistItemHelper dclih;
    private Context mContext=null;
    /**
     * Kept only for the three value types tested in init and createCLI; for any other type it
     * stays null.
     */
    private String mPictureRefId = null;

    public ChecklistItemWrapper(String id, int resIdTitle, int resIdDescription, ValueType valueType, String value, boolean compulsory, Context context) {
        init(id, resIdTitle, resIdDescription, valueType, value, compulsory, null, context, null, null);
    }

    public ChecklistItemWrapper(String id, int resIdTitle, int resIdDescription, ValueType valueType, String value, boolean compulsory, Context context, String refId) {
        init(id, resIdTitle, resIdDescription, valueType, value, compulsory, null, context, refId, null);
    }

    public ChecklistItemWrapper(String id, int resIdTitle, int resIdDescription, ValueType valueType, String value,
                                boolean compulsory, int[] valueResIDs, Context context) {
        init(id, resIdTitle, resIdDescription, valueType, value, compulsory, valueResIDs, context, null, null);
    }

    public ChecklistItemWrapper(String id, int resIdTitle, int resIdDescription, ValueType valueType, String value,
                                boolean compulsory, int[] valueResIDs, Context context, String refId) {
        init(id, resIdTitle, resIdDescription, valueType, value, compulsory, valueResIDs, context, refId, null);
    }

    /**
     * Builds a wrapper with no context and no resource ids, so createCLI falls back to the fixed
     * marker title; freeText becomes value2.
     */
    public ChecklistItemWrapper(String id, String title, String description, ValueType valueType,
                                String value, boolean compulsory, String freeText) {

        init(id, 0, 0, valueType, value, compulsory, null, null, null, freeText);
    }

    private void init(String id, int resIdTitle, int resIdDescription, ValueType valueType, String value,
                      boolean compulsory, int[] options, Context context, String refId, String freeText) {
        this.id = id;
        this.resIdTitle = resIdTitle;
        this.resIdDescription = resIdDescription;
        this.valueType = valueType;
        mContext = context;

        // Dropdowns give the initial value and the option resource ids to the helper; this.value
        // is set to null and is not read for this type.
        if (valueType == ValueType.DROPDOWN) {
            dclih = new DropdownChecklistItemHelper(value, options);
            this.value = null;

        } else if (options != null && context != null) {
            this.value = context.getString(options[0]);

        } else {
            this.value = value;
        }

        this.compulsory = compulsory;
        if (valueType == ValueType.PICTURE || valueType == ValueType.SIGNATURE || valueType == ValueType.LECLERC_VEHICLE_NR) {
            mPictureRefId = refId;
        }

        value2 = freeText;
    }


    public ChecklistItem createCLI(int layoutNo) {
        String fullTitle;

        // Without a title resource id or a context, the title is a fixed marker string.
        if (resIdTitle != 0 && mContext != null)
            fullTitle = mContext.getString(resIdTitle);
        else
            fullTitle = "_.~-=:TODO:=-~._";

        // The description is joined with an HTML line break: title "Papers OK" and description
        // "Check" give "Papers OK<br>Check".
        if (resIdDescription != 0 && mContext != null)
            fullTitle += "<br>" + mContext.getString(resIdDescription);

        ChecklistItem cli = ChecklistItem.createInstance(id, layoutNo, fullTitle, valueType, getCLIValue(), compulsory, value2);

        if (valueType == ValueType.PICTURE || valueType == ValueType.SIGNATURE || valueType == ValueType.LECLERC_VEHICLE_NR){
            cli.setRefId(mPictureRefId);
        }

        return cli;
    }

    /**
     * Booleans go back to "false", dropdowns to the helper's reset state, and every other type to
     * an empty string; the free text is dropped in every case.
     */
    public void reset() {
        if (valueType == ValueType.BOOLEAN) {
            value = "false";
        } else if(valueType == ValueType.DROPDOWN) {
            dclih.reset();
        } else {
            value = "";
        }

        value2 = null;
    }

    public void setNewPictureRefId(String newRefId){
        mPictureRefId = newRefId;
    }

    public void setValue(String newValue) {
        if (valueType == ValueType.DROPDOWN) {
            dclih.updateSelectedItem(newValue, mContext);
        } else {
            value = newValue;
        }
    }

    /**
     * Returns display text. A boolean with a context gives the localized yes text only when the
     * raw value is exactly "true", otherwise no, null included. Without a context it gives the raw
     * value, or "false" when that is null.
     */
    public String getValue() {
        switch (valueType) {
            case BOOLEAN:
                if (mContext != null) {
                    if ("true".equals(value)) {
                        return mContext.getString(R.string.yes);
                    } else {
                        return mContext.getString(R.string.no);
                    }
                } else {
                    return (value == null) ? "false" : value;
                }

            case DROPDOWN:
                return dclih.getSelectedItemValue(mContext);

            default:
                return value;
        }
    }

    public void setValue2(String value2) {
        this.value2 = value2;
    }

    public String getValue2() {
        return value2;
    }



    /**
     * This is the value put into the ChecklistItem. For dropdowns it is the helper's checklist
     * value, which is not the same call as the display text from getValue; for other types it is
     * the raw value.
     */
    private String getCLIValue() {
        if (valueType == ValueType.DROPDOWN) {
            return dclih.createChecklistValue(mContext);

        } else {
            return value;
        }
    }

    public String getTitle() {
        if (mContext != null) {
            return mContext.getString(resIdTitle);
        }
        return "_.~-=:TODO:=-~._";
    }

    /**
     * Gives the yes or no string resource for booleans by comparing the raw value with "true", the
     * helper's resource id for dropdowns, and null for every other type.
     */
    public Integer getValueResId() {
        switch (valueType) {
            case BOOLEAN:
                if (mContext != null) {
                    if ("true".equals(value)) {
                        return R.string.yes;
                    } else {
                        return R.string.no;
                    }
                } else {
                    return "true".equals(value) ? R.string.yes : R.string.no;
                }
            case DROPDOWN:
                return dclih.getSelectedItemResId();

            default:
                return null;
        }
    }


}
