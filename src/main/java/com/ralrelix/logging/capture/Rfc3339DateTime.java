/*
 * Formats millisecond timestamps as RFC 3339 style text and parses such text back. local renders
 * in the default zone with that zone's offset at the instant, zoned uses an explicit millisecond
 * offset, and zulu renders in UTC with a "z" suffix. All three share fields, forever and prior for
 * the date and time, joined by a lowercase "t". parse turns those shapes back into epoch
 * milliseconds.
 */
package com.ralrelix.logging.capture;

import java.util.Calendar;
import java.util.TimeZone;

public class Rfc3339DateTime {
    public static String local() {
        return local(now());
    }

    /**
     * Takes seconds; widening to long before multiplying avoids int overflow past about 2147483
     * seconds.
     */
    public static String local(int time) {
        return local(1000 * (long)time);
    }

    public static String local(long time) {
        return local(time, false);
    }

 
    /**
     * Long.MAX_VALUE prints the fixed 9999-12-31 end value and any negative time prints
     * 0000-01-01, yet the suffix is still the zone's real offset at that time.
     */
    public static String local(long time, boolean ms) {
        TimeZone tz = TimeZone.getDefault();
        Calendar c = Calendar.getInstance(tz);
        c.setTimeInMillis(time);

        StringBuilder sb = new StringBuilder();
        if (time == Long.MAX_VALUE) {
            forever(sb, ms);
        } else if (time < 0) {
            prior(sb, ms);
        } else {
            fields(sb, c, ms);
        }

        offset(sb, time, tz);

        return sb.toString();
    }

    public static String zoned(long time, int offset) {
        return zoned(time, offset, false);
    }


    /**
     * The offset in milliseconds is added before reading UTC fields, so time 0 with offset 3600000
     * gives 1970-01-01t01:00:00+01:00; the sentinel checks use the time without the offset.
     */
    public static String zoned(long time, int offset, boolean ms) {
        TimeZone utc = TimeZone.getTimeZone("UTC");
        Calendar c = Calendar.getInstance(utc);
        c.setTimeInMillis(time + offset);

        StringBuilder sb = new StringBuilder();
        if (time == Long.MAX_VALUE) {
            forever(sb, ms);
        } else if (time < 0) {
            prior(sb, ms);
        } else {
            fields(sb, c, ms);
        }

        offset(sb, offset);

        return sb.toString();
    }

    protected static void offset(StringBuilder sb, long time, TimeZone tz) {
        int off = tz.getOffset(time);
        offset(sb, off);
    }

    /**
     * Writes signed whole hours and minutes and drops seconds: -19800000 gives "-05:30".
     */
    private static void offset(StringBuilder sb, int off) {
        if (off < 0) {
            sb.append('-');
            off = -off;
        } else {
            sb.append('+');
        }

        number(sb, off / 1000 / 60 / 60, 2);
        sb.append(':');
        number(sb, off / 1000 / 60 % 60, 2);
    }


    public static String zulu() {
        return zulu(now());
    }

    public static String zulu(int time) {
        return zulu(1000 * (long)time);
    }


    public static String zulu(long time) {
        return zulu(time, false);
    }

    /**
     * Uses the same date and time rules as local, with "z" in place of a numeric offset.
     */
    public static String zulu(long time, boolean ms) {
        TimeZone utc = TimeZone.getTimeZone("UTC");
        Calendar c = Calendar.getInstance(utc);
        c.setTimeInMillis(time);

        StringBuilder sb = new StringBuilder();
        if (time == Long.MAX_VALUE) {
            forever(sb, ms);
        } else if (time < 0) {
            prior(sb, ms);
        } else {
            fields(sb, c, ms);
        }
        sb.append("z");

        return sb.toString();
    }


    protected static void fields(StringBuilder sb, Calendar c, boolean ms) {
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DAY_OF_MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);
        int second = c.get(Calendar.SECOND);
        int millis = c.get(Calendar.MILLISECOND);

        number(sb, year, 4);
        sb.append('-');
        number(sb, month, 2);
        sb.append('-');
        number(sb, day, 2);

        sb.append('t');
        number(sb, hour, 2);
        sb.append(':');
        number(sb, minute, 2);
        sb.append(':');
        number(sb, second, 2);
        
        if (ms) {
            sb.append('.');
            number(sb, millis, 3);
        }

    }


    protected static void forever(StringBuilder sb, boolean ms) {
        sb.append("9999-12-31t23:59:59");
        if (ms) {
            sb.append(".999");
        }
    }

    protected static void prior(StringBuilder sb, boolean ms) {
        sb.append("0000-01-01t00:00:00");
        if (ms) {
            sb.append(".000");
        }
    }


    /**
     * Pads with zeros taken from "0000", so at most four are added; a number longer than len
     * becomes len dashes, so 7 with len 2 gives "07" and 12345 with len 4 gives "----".
     */
    protected static void number(StringBuilder sb, int n, int len) {
        String s = Integer.toString(n);
        if (s.length() > len) {
            sb.append("------------".substring(0, len));
        } else {
            sb.append("0000".substring(0, len - s.length()));
            sb.append(s);
        }
    }

    protected static long now() {
        return System.currentTimeMillis();
    }
    


    /**
     * Only trimmed lengths 20, 24, 25 and 29 pass, matching "z" text and offset text each without
     * and with milliseconds; other lengths or separators out of place return 0, and non-digit
     * fields throw NumberFormatException.
     */
    public static long parse(String dateTime) {
        String d = dateTime.trim();

        if (!(d.length() == 25 || d.length() == 29 || d.length() == 20 || d.length() == 24) || d.charAt(4) != '-' || d.charAt(7) != '-' || (d.charAt(10) != 't' && d.charAt(10) != 'T') || d.charAt(13) != ':' || d.charAt(16) != ':') {
            return 0;
        }

        int y = Integer.parseInt(d.substring(0, 4));
        int m = Integer.parseInt(d.substring(5, 7));
        int day = Integer.parseInt(d.substring(8, 10));
        int h = Integer.parseInt(d.substring(11, 13));
        int mi = Integer.parseInt(d.substring(14, 16));
        int s = Integer.parseInt(d.substring(17, 19));

        int ms = 0;
        long o = 0;
        char oc = 0;
        if (d.charAt(19) == '.') {
            ms = Integer.parseInt(d.substring(20, 23));

            oc = d.charAt(23);
            int oh = 0;
            int om = 0;
            if (!(oc == 'z' || oc == 'Z')) {
                oh = Integer.parseInt(d.substring(23, 26));
                om = Integer.parseInt(d.substring(27, 29));
                // minutes take the sign of the offset
                if (oc == '-') {
                    om = -om;
                }
                // For "-05:30", oh is -5 and om -30, so o is -19800000, and subtracting it later
                // turns 00:00-05:30 into 05:30 UTC.
                o = ((oh * 60) + om) * 60 * 1000;
            }
        } else {
            oc = d.charAt(19);
            int oh = 0;
            int om = 0;
            if (!(oc == 'z' || oc == 'Z')) {
                oh = Integer.parseInt(d.substring(19, 22));
                om = Integer.parseInt(d.substring(23, 25));
                // minutes take the sign of the offset
                if (oc == '-') {
                    om = -om;
                }
                o = ((oh * 60) + om) * 60 * 1000;
            }
        }

        // All fields down to milliseconds are overwritten, so nothing of the current time that
        // getInstance starts with remains; the lenient default rolls out-of-range values over.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.set(Calendar.YEAR, y);
        utc.set(Calendar.MONTH, m - 1);
        utc.set(Calendar.DAY_OF_MONTH, day);
        utc.set(Calendar.HOUR_OF_DAY, h);
        utc.set(Calendar.MINUTE, mi);
        utc.set(Calendar.SECOND, s);
        utc.set(Calendar.MILLISECOND, ms);

        long t = utc.getTimeInMillis();
        t -= o;
        
        return t;
    }






    /**
     * Prints the current time raw, as local and as zulu text, then the Long.MAX_VALUE sentinel in
     * local form.
     */
    public static void main(String[] args) {
        System.out.println(now());
        System.out.println(local(now()));
        System.out.println(zulu(now()));

        System.out.println(local(Long.MAX_VALUE));
    }


}
