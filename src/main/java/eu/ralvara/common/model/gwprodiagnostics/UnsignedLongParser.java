/*
 * Parses the whole string as an unsigned long; a null string throws.
 */
package eu.ralvara.common.model.gwprodiagnostics;

final /* synthetic */ class UnsignedLongParser {
    public static long parse(String s, int radix) {
        return CharSequenceUnsignedParser.parse(s, 0, s.length(), radix);
    }
}
