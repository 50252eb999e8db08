/*
 * Replaces a null Iterable or Collection with an immutable empty list, so callers can loop without
 * a null check.
 */
package eu.ralvara.common.helper;

import java.util.Collection;
import java.util.Collections;

public class Common {

    public static <T> Iterable<T> nonNullIterable(final Iterable<T> input)
    {
        return input != null ? input : Collections.<T> emptyList();
    }

    public static <T> Collection<T> nonNullCollection(final Collection<T> input)
    {
        return input != null ? input : Collections.<T> emptyList();
    }


}
