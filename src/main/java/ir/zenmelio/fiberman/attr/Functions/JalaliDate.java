/*
 * Converts a Gregorian date to the Jalali calendar by way of a Julian day number. setGregorianDate
 * turns the date into a day number, then fromJulianDay recovers the Gregorian year, takes the
 * Jalali year as 621 less and asks computeLeapInfo for the March day on which that year starts. It
 * then places the day number relative to that start. The helpers pass their results through the
 * instance fields, so they must run in this order, and the getters return 0 until setGregorianDate
 * is called.
 */
package ir.zenmelio.fiberman.attr.Functions;

public class JalaliDate
{
    private int gYear;
    private int gMonth;
    private int gDay;
    private int jYear;
    private int jMonth;
    private int jDay;
    private int year;
    private int month;
    private int day;
    private int leapAdjust;
    private int leapOffset;

    // Julian day number of a Gregorian date; mode 0 also applies the century correction
    private int toJulianDay(int y, int m, int d, int mode)
    {
        // Java division truncates toward zero, so this is -1 for January and February and 0 for
        // every other month, which counts those two months as the end of the previous year.
        int monthShift = (m - 14) / 12;
        int julianDay = (y + 4800 + monthShift) * 1461 / 4 + (m - 2 - monthShift * 12) * 367 / 12 - (y + 4900 + monthShift) / 100 * 3 / 4 + d - 32075;
        if (mode == 0)
            julianDay = julianDay - (y + 100100 + (m - 8) / 6) / 100 * 3 / 4 + 752;
        return julianDay;
    }

    // Converts a Julian day number to the Jalali year, month and day
    private void fromJulianDay(int jd)
    {
        computeGregorian(jd, 0);
        this.jYear = (this.gYear - 621);
        computeLeapInfo(this.jYear);
        int jm = toJulianDay(this.gYear, 3, this.leapAdjust, 0);
        int k = jd - jm;
        if (k >= 0)
        {
            // The first six months have 31 days each, 186 in all, so a k of 40 gives month 2, day
            // 10.
            if (k <= 185)
            {
                this.jMonth = (1 + k / 31);
                this.jDay = (k % 31 + 1);
            }
            else
            {
                k -= 186;
                this.jMonth = (7 + k / 30);
                this.jDay = (k % 30 + 1);
            }
        }
        else
        {
            // A date before the new year belongs to the previous Jalali year. Adding 179, the days
            // of months 7 to 11 plus 29, puts k = -1 on day 29 of month 12.
            this.jYear -= 1;
            k += 179;
            // When leapOffset is 1, one more day gives month 12 a thirtieth day, so k = -1 then
            // lands on day 30.
            if (this.leapOffset == 1)
                k++;
            this.jMonth = (7 + k / 30);
            this.jDay = (k % 30 + 1);
        }
    }

    private void computeGregorian(int jd, int mode)
    {
        int j = 4 * jd + 139361631;
        if (mode == 0)
            j = j + (4 * jd + 183187720) / 146097 * 3 / 4 * 4 - 3908;
        int i = j % 1461 / 4 * 5 + 308;
        this.gDay = (i % 153 / 5 + 1);
        this.gMonth = (i / 153 % 12 + 1);
        this.gYear = (j / 1461 - 100100 + (8 - this.gMonth) / 6);
    }

    // Finds the leap state of the Jalali year and the March day on which it starts
    private void computeLeapInfo(int jYear)
    {
        this.leapAdjust = 0;
        this.leapOffset = 0;
        int[] branches = { -61, 9, 38, 199, 426, 686, 756, 818, 1111, 1181, 1210, 1635, 2060, 2097, 2192, 2262, 2324, 2394, 2456, 3178 };
        this.gYear = (jYear + 621);
        // Walks the table to the first entry above jYear and adds the leap years of each earlier
        // span to leapJ; if no entry is above jYear, leapAdjust and leapOffset stay 0.
        int leapJ = -14;
        int jp = branches[0];
        for (int j = 1; j <= 19; j++)
        {
            int jm = branches[j];
            int jump = jm - jp;
            if (jYear < jm)
            {
                int i = jYear - jp;
                leapJ += i / 33 * 8 + (i % 33 + 3) / 4;
                if ((jump % 33 == 4) && (jump - i == 4))
                    leapJ++;
                int leapG = this.gYear / 4 - (this.gYear / 100 + 1) * 3 / 4 - 150;
                // leapJ counts Jalali leap years and leapG counts Gregorian ones, and their
                // difference shifts the March start day away from 20.
                this.leapAdjust = (20 + leapJ - leapG);
                this.leapOffset = ((((jump - i < 6 ? i - jump + (jump + 4) / 33 * 33 : i) + 1) % 33 - 1) % 4);
                // Java's remainder can be -1 here, and that value is replaced by 4.
                if (this.leapOffset != -1)
                    break;
                this.leapOffset = 4;
                break;
            }
            leapJ = leapJ + 8 * (jump / 33) + jump % 33 / 4;
            jp = jm;
        }
    }

    public int getYear() {
        return this.year;
    }

    public int getMonth() {
        return this.month;
    }

    public int getDay()
    {
        return this.day;
    }

    public void setGregorianDate(int year, int month, int day) {
        fromJulianDay(toJulianDay(year, month, day, 0));
        this.year = this.jYear;
        this.month = this.jMonth;
        this.day = this.jDay;
    }

    @Override
    public String toString()
    {
        // Gives the year, month and day zero-padded and joined with hyphens.
        return String.format("%04d-%02d-%02d", getYear(), getMonth(), getDay());
    }
}
