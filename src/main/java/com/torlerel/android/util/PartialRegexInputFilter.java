package com.torlerel.android.util;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Lets an edit through while the resulting text matches the pattern or can still grow into a
 * match, e.g. "12.0" for a date pattern; any other edit is refused and the text stays as it was.
 */
public class PartialRegexInputFilter implements InputFilter {

    private final Pattern mPattern;

    public PartialRegexInputFilter(String regex) {
        mPattern = Pattern.compile(regex);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String result = dest.subSequence(0, dstart).toString()
                + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        Matcher matcher = mPattern.matcher(result);
        if (matcher.matches() || matcher.hitEnd()) {
            return null;
        }
        // keep the replaced range as it is
        return dest.subSequence(dstart, dend);
    }
}
