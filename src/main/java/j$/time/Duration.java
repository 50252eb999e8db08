/*
 * Immutable span of time kept as whole seconds plus a nanosecond part that stays within
 * 0..999,999,999. Apart from ZERO, every instance comes from ofSeconds, which normalizes the nano
 * adjustment by floor division. parse matches text of the form PnDTnHnMn.nS against PATTERN, turns
 * each unit into seconds through parseNumber, and builds the result through create. toString
 * writes the same format back, and equals, hashCode and compareTo use both fields.
 */
package j$.time;

import j$.time.format.DateTimeParseException;
import j$.util.function.BinaryOperator$_CC;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Duration
implements Comparable, Serializable {
    /**
     * ofSeconds returns this instance for any zero result, which lets toString test for it by
     * identity.
     */
    public static final Duration ZERO = new Duration(0, 0);
    private static final BigInteger BI_NANOS_PER_SECOND = BigInteger.valueOf(1000000000);
    /**
     * Groups are 1 sign, 2 days, 3 the whole time part, 4 hours, 5 minutes, 6 seconds, 7 fraction.
     */
    private static final Pattern PATTERN = Pattern.compile("([-+]?)P(?:([-+]?[0-9]+)D)?(T(?:([-+]?[0-9]+)H)?(?:([-+]?[0-9]+)M)?(?:([-+]?[0-9]+)(?:[.,]([0-9]{0,9}))?S)?)?", Pattern.CASE_INSENSITIVE);
    /**
     * A negative span keeps its nanos positive and borrows from seconds, so seconds -1 with nanos
     * 500,000,000 prints as "PT-0.5S".
     */
    private final int nanos;
    private final long seconds;

    /**
     * Builds the positive span first, then negates it exactly in BigDecimal. For example, 1 s plus
     * 500,000,000 ns becomes -1,500,000,000 ns, divideAndRemainder truncates that to -1 and
     * -500,000,000, and ofSeconds brings the remainder back into range.
     */
    private static Duration create(boolean negate, long daySeconds, long hourSeconds, long minuteSeconds, long secs, int nanoAdjustment) {
        long totalSeconds = BinaryOperator$_CC.m(daySeconds, BinaryOperator$_CC.m(hourSeconds, BinaryOperator$_CC.m(minuteSeconds, secs)));
        if (negate) {
            Duration duration = Duration.ofSeconds(totalSeconds, nanoAdjustment);
            BigDecimal bigDecimal = BigDecimal.valueOf(duration.seconds).add(BigDecimal.valueOf(duration.nanos, 9));
            bigDecimal = bigDecimal.multiply(BigDecimal.valueOf(-1L));
            BigInteger totalNanos = bigDecimal.movePointRight(9).toBigIntegerExact();
            BigInteger[] divRem = totalNanos.divideAndRemainder(BI_NANOS_PER_SECOND);
            // A quotient needing more than 63 bits cannot fit a long second count, so it is
            // reported rather than truncated by longValue().
            if (divRem[0].bitLength() > 63) {
                throw new ArithmeticException("Exceeds capacity of Duration: " + totalNanos);
            }
            return Duration.ofSeconds(divRem[0].longValue(), divRem[1].intValue());
        }
        return Duration.ofSeconds(totalSeconds, nanoAdjustment);
    }

    public static Duration ofSeconds(long secs, long nanoAdjustment) {
        // floor division and floor modulo of the nano adjustment by one second
        long quotient = nanoAdjustment / 1000000000L;
        // ((nanoAdjustment ^ 1000000000L) >> 63 | 1L) is -1 exactly when nanoAdjustment is
        // negative, so the quotient is lowered only for a negative adjustment that is not a whole
        // number of seconds; -1 gives -1, not 0.
        long totalSeconds = BinaryOperator$_CC.m(secs,
                nanoAdjustment - 1000000000L * quotient != 0L && ((nanoAdjustment ^ 1000000000L) >> 63 | 1L) < 0L ? quotient - 1L : quotient);
        long remainder = nanoAdjustment % 1000000000L;
        if (remainder == 0L) {
            remainder = 0L;
        } else if (((nanoAdjustment ^ 1000000000L) >> 63 | 1L) <= 0L) {
            // The remainder follows the same rule: -1 becomes 999,999,999, while 1,500,000,000
            // gives 500,000,000 unchanged.
            remainder += 1000000000L;
        }
        int nanoOfSecond = (int) remainder;
        return (nanoOfSecond | totalSeconds) == 0L ? ZERO : new Duration(totalSeconds, nanoOfSecond);
    }

    public static Duration parse(CharSequence charSequence) {
        if (charSequence == null) {
            throw new NullPointerException("text");
        }
        Matcher matcher = PATTERN.matcher(charSequence);
        // A full match is required, and a "T" with no units after it is rejected, so "PT" and
        // "P1DT" fail.
        if (matcher.matches() && !"T".equals(matcher.group(3))) {
            int fraction;
            boolean negate = "-".equals(matcher.group(1));
            String dayMatch = matcher.group(2);
            String hourMatch = matcher.group(4);
            String minuteMatch = matcher.group(5);
            String secondMatch = matcher.group(6);
            String fractionMatch = matcher.group(7);
            // At least one unit must be present, so "P" alone falls through to the final
            // exception.
            if (dayMatch != null || hourMatch != null || minuteMatch != null || secondMatch != null) {
                // Absent units give 0; each present unit is converted with its seconds multiplier,
                // such as 86400 for days.
                long daySeconds = Duration.parseNumber(charSequence, dayMatch, 86400, "days");
                long hourSeconds = Duration.parseNumber(charSequence, hourMatch, 3600, "hours");
                long minuteSeconds = Duration.parseNumber(charSequence, minuteMatch, 60, "minutes");
                long secs = Duration.parseNumber(charSequence, secondMatch, 1, "seconds");
                int sign = secondMatch != null && secondMatch.charAt(0) == '-' ? -1 : 1;
                // An empty fraction, as in "PT1.S", counts as zero nanos.
                if (fractionMatch == null || fractionMatch.length() == 0) {
                    fraction = 0;
                } else {
                    try {
                        // The fraction is padded to nine digits, so ",5" reads as 500,000,000. It
                        // takes the sign written before the seconds, so "PT-1.5S" gives -1 s and
                        // -500,000,000 ns, and "PT-0.5S" gives -500,000,000 ns.
                        fraction = Integer.parseInt((fractionMatch + "000000000").substring(0, 9)) * sign;
                    }
                    catch (NumberFormatException | ArithmeticException runtimeException) {
                        throw (DateTimeParseException)new DateTimeParseException("Text cannot be parsed to a Duration: fraction", charSequence, 0).initCause(runtimeException);
                    }
                }
                try {
                    return Duration.create(negate, daySeconds, hourSeconds, minuteSeconds, secs, fraction);
                }
                catch (ArithmeticException arithmeticException) {
                    // Overflow while combining or negating the units surfaces as
                    // DateTimeParseException, with the cause attached.
                    throw (DateTimeParseException)new DateTimeParseException("Text cannot be parsed to a Duration: overflow", charSequence, 0).initCause(arithmeticException);
                }
            }
        }
        throw new DateTimeParseException("Text cannot be parsed to a Duration", charSequence, 0);
    }

    public int compareTo(Object object) {
        Duration duration = (Duration)object;
        int cmp = this.seconds < duration.seconds ? -1 : (this.seconds == duration.seconds ? 0 : 1);
        if (cmp == 0) {
            // Seconds decide first and nanos only break ties; both nanos lie in 0..999,999,999, so
            // their difference fits an int.
            return this.nanos - duration.nanos;
        }
        return cmp;
    }

    private Duration(long seconds, int nanos) {
        this.seconds = seconds;
        this.nanos = nanos;
    }

    private static long parseNumber(CharSequence charSequence, String parsed, int multiplier, String errorText) {
        if (parsed == null) {
            return 0L;
        }
        String number = parsed.charAt(0) == '+' ? parsed.substring(1) : parsed;
        try {
            return BinaryOperator$_CC.m$3(Long.parseLong(number), multiplier);
        }
        catch (NumberFormatException | ArithmeticException runtimeException) {
            throw (DateTimeParseException)new DateTimeParseException("Text cannot be parsed to a Duration: " + errorText, charSequence, 0).initCause(runtimeException);
        }
    }

    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object instanceof Duration) {
            Duration other = (Duration)object;
            if (this.seconds != other.seconds || this.nanos != other.nanos) {
                return false;
            }
            return true;
        }
        return false;
    }

    public long getSeconds() {
        return this.seconds;
    }

    public int hashCode() {
        // Folds the 64-bit seconds into 32 bits and mixes in nanos, consistent with equals
        // comparing both fields.
        return (int)(this.seconds ^ this.seconds >>> 32) + this.nanos * 51;
    }

    public long toMillis() {
        long millis = BinaryOperator$_CC.m$3(this.seconds, 1000L);
        // nanos / 1,000,000 truncates, so 999,999 ns adds nothing to the millisecond count.
        return BinaryOperator$_CC.m(millis, this.nanos / 1000000);
    }

    public String toString() {
        if (this == ZERO) {
            return "PT0S";
        }
        // Truncating division gives negative parts for a negative span, so -3,661 s prints as
        // "PT-1H-1M-1S".
        long hours = this.seconds / 3600L;
        int minutes = (int)(this.seconds % 3600L / 60L);
        int secs = (int)(this.seconds % 60L);
        StringBuilder stringBuilder = new StringBuilder(24);
        stringBuilder.append("PT");
        if (hours != 0L) {
            stringBuilder.append(hours);
            stringBuilder.append('H');
        }
        if (minutes != 0) {
            stringBuilder.append(minutes);
            stringBuilder.append('M');
        }
        // A zero seconds part is left out only when hours or minutes were written; a length of 2
        // means only "PT" is there.
        if (secs == 0 && this.nanos == 0 && stringBuilder.length() > 2) {
            return stringBuilder.toString();
        }
        // With negative seconds, the stored nanos count up from a lower second, so the printed
        // whole part is one closer to zero. Since -1 then leaves no digit to carry the sign, it is
        // written as "-0".
        if (secs < 0 && this.nanos > 0) {
            if (secs == -1) {
                stringBuilder.append("-0");
            } else {
                stringBuilder.append(secs + 1);
            }
        } else {
            stringBuilder.append(secs);
        }
        if (this.nanos > 0) {
            int pos = stringBuilder.length();
            // Adding 1,000,000,000 (or subtracting nanos from 2,000,000,000 for a negative span)
            // keeps the fraction's leading zeros. Trailing zeros are then cut and the leading '1'
            // becomes the point: nanos 500,000,000 with seconds -1 gives 1,500,000,000, then "15",
            // then ".5".
            stringBuilder.append(secs < 0 ? 2000000000L - (long)this.nanos : (long)this.nanos + 1000000000L);
            while (stringBuilder.charAt(stringBuilder.length() - 1) == '0') {
                stringBuilder.setLength(stringBuilder.length() - 1);
            }
            stringBuilder.setCharAt(pos, '.');
        }
        return stringBuilder.append('S').toString();
    }
}
