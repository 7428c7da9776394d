/*
 * Packs a date, a time and a 4-bit tail value into the low 54 bits of one long, with year in the
 * highest field down to tail in the lowest, and reads, replaces and formats those fields. pack and
 * packWithTail build a value, and each get method masks one field and then unsigned-shifts it
 * down. Each with method clears one field's mask before OR-ing the new value in. Because fields
 * run from most to least significant, in-range packed values compare numerically in date-time
 * order.
 */
package codec.datetime;

import java.io.IOException;
import java.io.Writer;

/**
 * 压缩日期时间. <br>
 *
 * <pre>
 *     |--year--|--month--|--day--|--hour--|--minute--|--second--|--tail--|
 *     |   18   |    8    |   7   |   5    |    6     |    6     |   4    |
 * </pre>
 * 月份从0开始存储, 日以偏移 {@link #DAY_OFFSET} 存储.
 */
public final class PackedDateTimeCodec {

    /**
     * Widths sum to 54 bits, so year ends at bit 53 and packed values stay non-negative in a long.
     */
    public static final int YEAR_BITS = 18;

    public static final int MONTH_BITS = 8;

    public static final int DAY_BITS = 7;

    public static final int HOUR_BITS = 5;

    public static final int MINUTE_BITS = 6;

    public static final int SECOND_BITS = 6;

    public static final int TAIL_BITS = 4;

    public static final int TAIL_SHIFT = 0;

    /**
     * Each shift is the previous shift plus the previous width: second at bit 4, minute 10, hour
     * 16, day 21, month 28, year 36. Changing one width moves every field above it.
     */
    public static final int SECOND_SHIFT = TAIL_SHIFT + TAIL_BITS;

    public static final int MINUTE_SHIFT = SECOND_SHIFT + SECOND_BITS;

    public static final int HOUR_SHIFT = MINUTE_SHIFT + MINUTE_BITS;

    public static final int DAY_SHIFT = HOUR_SHIFT + HOUR_BITS;

    public static final int MONTH_SHIFT = DAY_SHIFT + DAY_BITS;

    public static final int YEAR_SHIFT = MONTH_SHIFT + MONTH_BITS;

    /**
     * Each mask is its field's all-ones width moved to its shift. MINUTE_MASK, HOUR_MASK and
     * DAY_MASK are computed in int before widening, which holds because their top bit, 27, stays
     * below the int sign bit.
     */
    public static final long SECOND_MASK = 0x3FL << SECOND_SHIFT;

    public static final long MINUTE_MASK = (0x3F) << MINUTE_SHIFT;

    public static final long HOUR_MASK = (0x1F) << HOUR_SHIFT;

    public static final long TAIL_MASK = 0x0F;

    public static final long DAY_MASK = ((Byte.MAX_VALUE) << DAY_SHIFT);

    public static final long MONTH_MASK = 0xFFL << MONTH_SHIFT;

    public static final long YEAR_MASK = 0x3FFFFL << YEAR_SHIFT;

    public static final int ZERO_OFFSET = 0 - 0;

    /**
     * Seven day bits with this offset let days from -64 to 63 round-trip; for example, day 15 is
     * stored as 79, and getDay returns 79 - 64 = 15.
     */
    public static final int DAY_OFFSET = 64;

    public static int getDay(long dt) {
        return (int) ((dt & DAY_MASK) >>> DAY_SHIFT) - DAY_OFFSET;
    }

    public static int getTail(long dt) {
        return (int) (dt & TAIL_MASK);
    }

    public static int getHour(long dt) {
        return (int) ((dt & HOUR_MASK) >>> HOUR_SHIFT);
    }

    /**
     * Inputs are not masked, so each must fit its field (year up to 262143, hour up to 31, minute
     * and second up to 63); a wider value would overwrite the field above it.
     */
    public static long pack(int year, int month, int day, int hour, int minute, int second) {
        return (((long) year) << YEAR_SHIFT)
                | (((long) month) << MONTH_SHIFT)
                | ((day + (long) DAY_OFFSET) << DAY_SHIFT)
                | (((long) hour) << HOUR_SHIFT)
                | (((long) minute) << MINUTE_SHIFT)
                | (((long) second) << SECOND_SHIFT);
    }

    /**
     * tail is OR-ed without a shift, so it must be 0 to 15 to stay within the lowest four bits.
     */
    public static long packWithTail(int year, int month, int day, int hour, int minute, int second, int tail) {
        return (((long) year) << YEAR_SHIFT)
                | (((long) month) << MONTH_SHIFT)
                | ((day + (long) DAY_OFFSET) << DAY_SHIFT)
                | tail
                | (((long) hour) << HOUR_SHIFT)
                | (((long) minute) << MINUTE_SHIFT)
                | (((long) second) << SECOND_SHIFT);
    }

    /**
     * Zeroes only the tail, so two values that differ just in tail become equal.
     */
    public static long clearTail(long dt) {
        return dt & ~TAIL_MASK;
    }

    public static int getMinute(long dt) {
        return (int) ((dt & MINUTE_MASK) >>> MINUTE_SHIFT);
    }

    public static int getMonth(long dt) {
        return (int) ((dt & MONTH_MASK) >>> MONTH_SHIFT);
    }

    public static int getSecond(long dt) {
        return (int) ((dt & SECOND_MASK) >>> SECOND_SHIFT);
    }

    public static long withDay(long dt, int day) {
        return (dt & ~DAY_MASK) | ((day + (long) DAY_OFFSET) << DAY_SHIFT);
    }

    public static long withTail(long dt, int tail) {
        return (dt & ~TAIL_MASK)
                | tail;
    }

    public static long withHour(long dt, int hour) {
        return (dt & ~HOUR_MASK) | (((long) hour) << HOUR_SHIFT);
    }

    public static long withMinute(long dt, int minute) {
        return (dt & ~MINUTE_MASK)
                | (((long) minute) << MINUTE_SHIFT);
    }

    public static long withMonth(long dt, int month) {
        return (dt & ~MONTH_MASK) | (((long) month) << MONTH_SHIFT);
    }

    /**
     * Clears both fields with one combined mask, then writes month and the offset day together.
     */
    public static long withMonthAndDay(long dt, int month, int day) {
        return (dt & ~(MONTH_MASK | DAY_MASK))
                | (((long) month) << MONTH_SHIFT)
                | ((day + (long) DAY_OFFSET) << DAY_SHIFT);
    }

    public static long withSecond(long dt, int second) {
        return (dt & ~SECOND_MASK)
                | (((long) second) << SECOND_SHIFT);
    }

    public static long withYear(long dt, int year) {
        return (dt & ~YEAR_MASK) | (((long) year) << YEAR_SHIFT);
    }

    public static String formatDateTime(long dt) {
        return format(dt, false);
    }

    /**
     * Output is eight characters, or fifteen with the time part, so a capacity of 16 avoids
     * regrowing.
     */
    public static String format(long dt, boolean dateOnly) {
        StringBuilder s = new StringBuilder(16);
        appendDateTime(s, dt, dateOnly);
        return s.toString();
    }

    /**
     * Writes exactly the last two decimal digits of a non-negative value: 7 becomes "07", and 123
     * becomes "23".
     */
    public static void writeTwoDigits(Writer writer, int value) throws IOException {
        writer.write(((value / 10) % 10) + '0');
        writer.write((value % 10) + '0');
    }

    public static void appendTwoDigits(StringBuilder writer, int value) {
        writer.append((char) (((value / 10) % 10) + '0'));
        writer.append((char) ((value % 10) + '0'));
    }

    public static void writeDateTime(Writer cb, long dt) throws IOException {
        writeDateTime(cb, dt, false);
    }

    public static void writeDateTime(Writer cb, long dt, boolean dateOnly) throws IOException {
        int year = getYear(dt);
        // The year is split into hundreds and remainder, so 987 is written as "09" then "87"; only
        // years up to 9999 keep all their digits.
        writeTwoDigits(cb, year / 100);
        writeTwoDigits(cb, year % 100);
        // Months are stored zero-based, so 1 is added to print 01 to 12.
        writeTwoDigits(cb, getMonth(dt) + 1);
        writeTwoDigits(cb, getDay(dt));
        if (dateOnly) {
            return;
        }
        cb.append('T');
        writeTwoDigits(cb, getHour(dt));
        writeTwoDigits(cb, getMinute(dt));
        writeTwoDigits(cb, getSecond(dt));
    }


    public static void appendDateTime(StringBuilder s, long dt) {
        appendDateTime(s, dt, false);
    }

    public static void appendDateTime(StringBuilder s, long dt, boolean dateOnly) {
        int year = getYear(dt);
        appendTwoDigits(s, year / 100);
        appendTwoDigits(s, year % 100);
        appendTwoDigits(s, getMonth(dt) + 1);
        appendTwoDigits(s, getDay(dt));
        if (dateOnly) {
            return;
        }
        s.append('T');
        appendTwoDigits(s, getHour(dt));
        appendTwoDigits(s, getMinute(dt));
        appendTwoDigits(s, getSecond(dt));
    }


    public static int getYear(long dt) {
        return (int) ((dt & YEAR_MASK) >>> YEAR_SHIFT);
    }

}
