/*
 * Reads and updates checklist item values and checks compulsory items before they count as
 * complete. A dropdown item keeps all its options in one comma-separated value and marks the
 * selected option with a trailing "*". Setting, validating and reading a selection all parse that
 * same string. setChecklistItemValue writes a value and reports whether it changed,
 * areAllCompulsoryItemsValid applies per-type rules to a list, and the two lookups find an item by
 * id suffix or the selected dropdown index.
 */
package eu.ralvara.app.helper;

import android.text.TextUtils;

import com.torlerel.rt.core.Trace;
import com.torlerel.rt.core.util.StringUtils;

import eu.ralvara.common.helper.Common;
import eu.ralvara.common.model.ChecklistItem;

import java.util.ArrayList;
import java.util.List;

public final class ChecklistItemHelper {
    /**
     * Writes newValue according to the item's value type and returns true when the stored value
     * now differs, as judged by StringUtils.isDifferent. newValue2 is stored only for LHM_UP_DWN
     * items, and a null item changes nothing and returns false.
     */
    public static boolean setChecklistItemValue(final ChecklistItem cli, String newValue, String newValue2) {
        String oldValue;
        String oldValue2;
        boolean hasChanged = false;

        if (cli != null) {
            oldValue = cli.getValue();
            oldValue2 = cli.getValue2();
            Trace.d("CLIH", "setChecklistItemValue: nV:" + newValue + " nV2:" + newValue2 + " oV:" + oldValue + " oV2:" + oldValue2);
            switch (cli.getValueType()) {
                case DROPDOWN:
                    // A value already ending in "*" is taken as the current selection, so the
                    // option list stays exactly as it was and no change is reported.
                    if (newValue != null && newValue.endsWith("*")) {
                        Trace.d("CLIH", "setChecklistItemValue: newvalue is already selected -> no change!");
                        newValue = oldValue; //change nothing
                    } else {
                        // Rebuilds the option list with the star moved: old "a*,b,c" and newValue
                        // "b" give "a,b*,c". A newValue that matches no option leaves every option
                        // unstarred, and if several options equal it, each one gets a star.
                        final List<String> tokens = StringUtils.splitAtChar(oldValue, ',', 0);
                        final List<String> newTokens = new ArrayList<>(tokens.size());
                        for (String token : tokens) {
                            if (token.endsWith("*")) {
                                token = token.substring(0, token.length() - 1);
                            }

                            if (token.equals(newValue)) {
                                token += "*";
                            }
                            newTokens.add(token);
                        }
                        newValue = TextUtils.join(",", newTokens);
                    }
                    cli.setValue(newValue);
                    hasChanged = StringUtils.isDifferent(oldValue, newValue);
                    break;
                case LHM_UP_DWN:
                    cli.setValue(newValue);
                    cli.setValue2(newValue2);
                    // Both values are written unconditionally, and a change in either one counts
                    // as a change.
                    hasChanged = (StringUtils.isDifferent(oldValue, newValue) || StringUtils.isDifferent(oldValue2, newValue2));
                    break;
                default:
                    cli.setValue(newValue);
                    hasChanged = StringUtils.isDifferent(oldValue, newValue);
                    break;
            }
        } else {
            Trace.d("CLIH", "setChecklistItemValue: nV:" + newValue + " nV2:" + newValue2 + " item is NULL!!!1one");
        }

        return hasChanged;
    }

    //@return true if all items are ok
    public static boolean areAllCompulsoryItemsValid(ArrayList<ChecklistItem> items) {
        // An absent or empty list has no compulsory items, so it counts as valid.
        if (items == null ||
            items.size() <= 0) {
            return true;
        }
        // Returns false at the first compulsory item that fails; items not marked compulsory are
        // never checked.
        for (ChecklistItem cli : Common.nonNullIterable(items)) {
            if (cli.isCompulsory()) {
                if (!isCompulsoryItemValid(cli)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Every compulsory item needs a non-empty value other than "false" in any letter case.
     * Dropdown and LHM_UP_DWN items then get a stricter type check, and every other type passes.
     */
    private static boolean isCompulsoryItemValid(ChecklistItem cli) {

        /* base check */
        if (TextUtils.isEmpty(cli.getValue()) || "false".equalsIgnoreCase(cli.getValue())) {
            return false;
        }

        /* checklistitem valuetype-specific check */
        if (cli.getValueType() == ChecklistItem.ValueType.DROPDOWN) {
            return isDropdownChecklistItemValid(cli.getValue());
        }
        if (cli.getValueType() == ChecklistItem.ValueType.LHM_UP_DWN) {
            return isLhmChecklistItemValid(cli.getValue(), cli.getValue2());
        }

        return true;
    }

    //@return true if the first * comes after the first separator char else false
    private static boolean isDropdownChecklistItemValid(String cliValue) {
        // Traced: "a,b*" gives 3 > 1, true; "a*,b" gives 1 > 2, false; "a*" without a comma gives
        // 1 > -1, true; a value with no star gives -1, which is never greater, so false.
        return (cliValue.indexOf('*') > cliValue.indexOf(','));
    }

    /**
     * value1 is already known to be non-empty when called from isCompulsoryItemValid, so in that
     * path this decides on value2.
     */
    private static boolean isLhmChecklistItemValid(String value1, String value2) {
        return (!TextUtils.isEmpty(value1) && !TextUtils.isEmpty(value2));
    }


    /**
     * search a item in a list of checklistitems from a suffix of the item-id
     *
     * @param items        list of checklistitems
     * @param id4assscreen suffix of the item-id
     * @return null if item not found else a reference to the item
     */
    public static ChecklistItem getItemFromList(ArrayList<ChecklistItem> items, String id4assscreen) {
        if (items == null ||
                items.size() <= 0) {
            return null;
        }
        // Returns the first item in list order whose unique id ends with the suffix; later items
        // with the same suffix are not reached.
        for (ChecklistItem item : Common.nonNullIterable(items)) {
            if (item.getUniqueId().endsWith(id4assscreen)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Returns the zero-based position of the first starred option, e.g. 1 for "a,b*,c". It returns
     * -1 for a null item, a non-dropdown item, or a value with no star.
     */
    public static int getSelectedItemIdxFromDropdown(ChecklistItem cli) {
        int selectedItemIdx = -1;

        if (cli != null &&
                cli.getValueType() == ChecklistItem.ValueType.DROPDOWN) {
            final String cliValue = cli.getValue();
            int currentIndex = 0;
            for (String token : StringUtils.splitAtChar(cliValue, ',', 0)) {

                if (token.endsWith("*")) {
                    selectedItemIdx = currentIndex;
                    break;
                }
                currentIndex++;
            }
        }

        return selectedItemIdx;
    }
}
