/*
 * Pins PhoneUtil's password digest and input rules and the date arithmetic in TimeFormatter and
 * TimeUtils. Birth dates are built from the current clock, so the birthday boundary is tested
 * whatever day the test runs.
 */
package cn.cydevex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules the login and profile screens rest on: the password digest sent, password input, and ages. */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

    @Test
    public void passwordIsSentAsMd5HexAndInputRulesHold() {
        // The password goes out as the lowercase hex MD5 of its text.
        assertEquals("9098b617171e5464c43a69093fed6963", PhoneUtil.hashPassword("abc"));
        // digest of a string matches hashPassword of the same concatenated characters.
        assertEquals(PhoneUtil.hashPassword("abc" + "xyz" + 42), PhoneUtil.digest("abcxyz42"));

        // Lengths 6 through 20 pass and 5 or 21 fail; an inner space fails too.
        assertFalse(PhoneUtil.isValidPassword("abc12"));
        assertTrue(PhoneUtil.isValidPassword("abc123"));
        assertTrue(PhoneUtil.isValidPassword("12345678901234567890"));
        assertFalse(PhoneUtil.isValidPassword("123456789012345678901"));
        assertFalse(PhoneUtil.isValidPassword("abc 123"));
        // GBK encodes each of these two Chinese characters in two bytes, giving 4.
        assertEquals(4, PhoneUtil.getByteLength("小明", "GBK"));
    }

    @Test
    public void ageCountsWholeYearsAndMonthsOnlyOnceTheDayIsReached() {
        Calendar birth = Calendar.getInstance();
        birth.add(Calendar.YEAR, -16);
        // The sixteenth birthday falls tomorrow, so the age is still 15. Moving back one day makes
        // it today, and the age becomes 16.
        birth.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(15, TimeFormatter.getAgeYears(birth.getTimeInMillis()));
        birth.add(Calendar.DAY_OF_MONTH, -1);
        assertEquals(16, TimeFormatter.getAgeYears(birth.getTimeInMillis()));

        Calendar from = Calendar.getInstance();
        from.set(2020, Calendar.MARCH, 15, 12, 0);
        Calendar to = Calendar.getInstance();
        to.set(2021, Calendar.MARCH, 14, 12, 0);
        // The later time comes first. One day short of a year gives 0 years and 11 whole months.
        TimeUtils.DateDiff diff = TimeUtils.getDateDiff(to.getTimeInMillis(), from.getTimeInMillis());
        assertEquals(0, diff.years);
        assertEquals(11, diff.months);

        // The separator joins a zero-padded year, month and day.
        assertEquals("2020-03-15", TimeUtils.format(from.getTimeInMillis(), "-"));
    }
}
