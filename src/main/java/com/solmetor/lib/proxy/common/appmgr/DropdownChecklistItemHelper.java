/*
 * Tracks which entry of a comma-separated option list is selected, where the selected entry is
 * marked by a trailing '*'. reset parses initialValues into values and the selected index, and
 * createChecklistValue writes the list back with the star on the selected entry.
 * updateSelectedItem and the getters move or read that index. Optional resource ids replace the
 * parsed texts with Context strings but share the same index.
 */
package com.solmetor.lib.proxy.common.appmgr;

import android.content.Context;

import com.torlerel.rt.core.util.StringUtils;

import java.util.List;

public class DropdownChecklistItemHelper {

    private String initialValues;
    private List<String> values;
    private int selectedItem = 0;

    /**
     * Resource ids are indexed in parallel with values, so their order must match the entries of
     * initialValues.
     */
    private int[] resIdsValues = null;

    public DropdownChecklistItemHelper(String initialValues) {
        init(initialValues, null);
    }

    public DropdownChecklistItemHelper(String initialValues, int[] resIdsValues) {
        init(initialValues, resIdsValues);
    }

    private void init(String initialValues, int[] resIdsValues) {
        this.initialValues = initialValues;
        this.resIdsValues = resIdsValues;
        reset();
    }

    /**
     * Only the first starred entry loses its star and becomes selected. For example,
     * "Low,Mid*,High" gives values [Low, Mid, High] and selectedItem 1. With no star, selectedItem
     * ends at the entry count.
     */
    public void reset() {
        selectedItem = 0;
        values = StringUtils.splitAtChar(initialValues, ',', 0);
        for (String val : values) {
            if (val.endsWith("*")) {
                values.set(selectedItem, val.substring(0, val.length() - 1)); // remove binding star (*)
                break;
            }
            selectedItem++;
        }
    }

    /**
     * Rebuilds the string form, giving "Low,Mid*,High" again when selectedItem is 1. With
     * resIdsValues and a context, the texts come from Context.getString in array order.
     */
    public String createChecklistValue(Context context) {
        String value = "";
        // this is an optional feature where you can pass resIds for the values
        if (resIdsValues != null && context != null) {
            for (int i = 0; i < resIdsValues.length; i++) {
                value += context.getString(resIdsValues[i]);
                if (i == selectedItem) {
                    value += "*";
                }
                if (i < resIdsValues.length - 1) {
                    value += ",";
                }
            }
        } else {
            for (int i = 0; i < values.size(); i++) {
                value += values.get(i);
                if (i == selectedItem) {
                    value += "*";
                }
                if (i < values.size() - 1) {
                    value += ",";
                }
            }
        }
        return value;
    }

    /**
     * The last matching entry wins, and with no match selectedItem stays as it was.
     */
    public void updateSelectedItem(String selectedValue, Context context) {
        // this is an optional feature where you can pass resIds for the values
        if (resIdsValues != null && context != null) {
            for (int i = 0; i < resIdsValues.length; i++) {
                if (context.getString(resIdsValues[i]).equals(selectedValue)) {
                    selectedItem = i;
                }
            }
            return;
        }
        // default, compare directly with selected value
        for (int i = 0; i < values.size(); i++) {
            if (values.get(i).equals(selectedValue)) {
                selectedItem = i;
            }
        }
    }

    public String getSelectedItemValue(Context context) {
        // this is an optional feature where you can pass resIds for the values
        if (resIdsValues != null && context != null) {
            return context.getString(resIdsValues[selectedItem]);
        }
        return values.get(selectedItem);
    }

    public Integer getSelectedItemResId() {
        if (resIdsValues != null) {
            return resIdsValues[selectedItem];
        }
        return null;
    }
}
