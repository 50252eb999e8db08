/*
 * Checks that PartialRegexInputFilter keeps only edits whose result can still grow into a full
 * match of the pattern; a rejected edit is dropped whole, so an append never goes in partly.
 */
package com.torlerel.android.util;

import static org.junit.Assert.assertEquals;

import android.text.InputFilter;
import android.text.SpannableStringBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PartialRegexInputFilterTest {

    @Test
    public void acceptsPrefixesOfTheDatePatternOnly() {
        // the filter ChecklistItemEditTextViewHolder sets on DATE_TIME items
        SpannableStringBuilder text = new SpannableStringBuilder();
        text.setFilters(new InputFilter[]{new PartialRegexInputFilter("\\d{1,2}\\.\\d{1,2}\\.\\d{4}\\s\\d{1,2}\\:\\d{1,2}")});
        text.append("3.6.");
        // x cannot follow "3.6.", so the text stays unchanged.
        text.append("x");
        text.append("2019 12:1");
        assertEquals("3.6.2019 12:1", text.toString());
        text.append("23");
        // "12:123" would give the minutes three digits, more than \d{1,2} allows, so neither the 2
        // nor the 3 is added.
        assertEquals("3.6.2019 12:1", text.toString());
        text.replace(0, 1, "0x");
        // "0x.6." fails at its second character, so the replacement is refused.
        assertEquals("3.6.2019 12:1", text.toString());
        text.delete(text.length() - 3, text.length());
        // Removing "2:1" leaves "3.6.2019 1", which is still a prefix of a match.
        assertEquals("3.6.2019 1", text.toString());
    }
}
