/*
 * Reads the year, month, day, hour and day of year once, in the constructor, at GMT+8, and keeps
 * them. Every other method is arithmetic on those five fields, folded into a fixed range with % or
 * floorMod, so no result depends on the device's own time zone. Callers pair two profiles by
 * passing one's signIndex into the other's luckBonus.
 */
package brirovel.marksix;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * What LuckyFragment reads of a moment (a birthday, or now), taken in Hong Kong time: its star
 * sign (signIndex, primarySign), its year's animal (cycleIndex, secondarySign), and the scores and
 * five numbers that the star rating compares.
 */
public class DateProfile {
    private static final String[] starSigns = {"山羊座", "水瓶座", "雙魚座", "白羊座", "金牛座", "雙子座",
            "巨蟹座", "獅子座", "處女座", "天秤座", "天蠍座", "射手座"};
    // The day of each month from which the next sign starts (山羊座 runs from 22 December).
    private static final int[] signStartDay = {20, 19, 21, 20, 21, 22, 23, 23, 23, 24, 23, 22};
    private static final String[] animals = {"鼠", "牛", "虎", "兔", "龍", "蛇", "馬", "羊", "猴", "雞", "狗", "豬"};

    private final int year;
    private final int month;
    private final int day;
    private final int hour;
    private final int dayOfYear;

    public DateProfile(long millis) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        calendar.setTimeInMillis(millis);
        year = calendar.get(Calendar.YEAR);
        // Calendar months run from 0 to 11, which is why signStartDay is indexed by month directly
        // and weight adds 1.
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
    }

    /** The star sign, 0 (山羊座) to 11 (射手座). */
    public int signIndex() {
        // Example: 29 February has month 1, and 29 ≥ 19 gives 2, 雙魚座. 22 December gives 12 % 12 =
        // 0, 山羊座, while 21 December stays at 11, 射手座.
        return (day >= signStartDay[month] ? month + 1 : month) % 12;
    }

    /** The year's place in the twelve-animal cycle, 0 (鼠) to 11 (豬); 2020 was a 鼠 year. */
    public int cycleIndex() {
        // Uses the calendar year, so the animal changes on 1 January. floorMod keeps earlier years
        // in range: 1980 − 2020 = −40 gives 8, 猴.
        return Math.floorMod(year - 2020, 12);
    }

    public String primarySign() {
        return starSigns[signIndex()];
    }

    public String secondarySign() {
        return animals[cycleIndex()] + "年";
    }

    /** 1 to 12, from the day and the hour. */
    public int baseScore() {
        return (day + hour) % 12 + 1;
    }

    /** 0 to 11: how far the cycle stands from the sign. */
    public int combineScore(int cycle, int sign) {
        return Math.floorMod(cycle - sign, 12);
    }

    /** 1 to 12, from the month and the hour. */
    public int weight() {
        return (month + 1 + hour / 2) % 12 + 1;
    }

    /** Five numbers from 1 to 49, from the day of the year and the hour. */
    public int[] ballNumbers() {
        int[] numbers = new int[5];
        // Repeated numbers are not removed. Example: 29 February 1980 at 14:00 is day 60, so the
        // first number is 60·3 + 14 = 194, 194 % 49 = 47, giving 48.
        for (int i = 0; i < 5; i++)
            numbers[i] = (dayOfYear * (i + 3) + hour * (i + 1)) % 49 + 1;
        return numbers;
    }

    /** 10 to 69, from the date. */
    public int luckScore() {
        return (dayOfYear * 7 + year + hour) % 60 + 10;
    }

    /** 0 to 33: more as the sign stands further round the cycle from this year's animal. */
    public int luckBonus(int sign) {
        return combineScore(cycleIndex(), sign) * 3;
    }
}
