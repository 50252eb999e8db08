/*
 * Parses the characters from beginIndex up to endIndex of s as an unsigned 64-bit value in the
 * given radix. It throws NumberFormatException on an empty range, a radix outside 2 to 36, a
 * non-digit or overflow.
 */
package eu.ralvara.common.model.gwprodiagnostics;

final /* synthetic */ class CharSequenceUnsignedParser {
    public static long parse(CharSequence s, int beginIndex, int endIndex, int radix) {
        int len = endIndex - beginIndex;
        if (len == 0) {
            throw new NumberFormatException("empty string");
        } else if (radix < 2 || radix > 36) {
            throw new NumberFormatException("illegal radix: " + radix);
        } else {
            // max is the largest value that can still take one more digit; at max itself, the next
            // digit must not exceed the remainder of 2^64-1 divided by radix. For radix 16 the
            // remainder is 15, so 16 hex digits fit and a 17th significant digit overflows.
            long max = Long.divideUnsigned(-1L, radix);
            long value = 0;

            // A lone "+" is not skipped and then fails as a non-digit.
            if (s.charAt(beginIndex) == '+' && len > 1) {
                beginIndex++;
            }

            for (; beginIndex < endIndex; beginIndex++) {
                int digit = Character.digit(s.charAt(beginIndex), radix);
                if (digit == -1) {
                    throw new NumberFormatException(s.toString());
                } else if (Long.compareUnsigned(value, max) > 0
                        || value == max && digit > (int) Long.remainderUnsigned(-1L, radix)) {
                    throw new NumberFormatException("Too large for unsigned long: " + s);
                } else {
                    // The product may turn the signed long negative, which is still the right
                    // unsigned bit pattern.
                    value = value * radix + digit;
                }
            }

            return value;
        }
    }
}
