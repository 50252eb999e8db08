package eu.ralvara.app.helper;

import java.util.HashMap;

/**
 * Maps entries of the form "id|text" by their integer id; unknown keys map to their own string form.
 */
public class MappedStringArray extends HashMap<Integer, String> {

    public MappedStringArray(String[] strings) {
        for (String s : strings) {
            // The pipe is escaped because split takes a regex. A missing pipe or a non-numeric id
            // throws. Later duplicates win.
            String[] splitted = s.split("\\|");
            put(Integer.parseInt(splitted[0]), splitted[1]);
        }
    }

    @Override
    public String get(Object key) {
        if (containsKey(key)) {
            return super.get(key);
        } else {
            // An unknown key 7 gives "7".
            return key.toString();
        }
    }
}
