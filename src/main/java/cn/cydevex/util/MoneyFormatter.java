/*
 * Turns amounts held in hundredths into text using the default locale: formatMoney shows up to two
 * decimals without grouping (12350 becomes "123.5"), while formatMoneyFixed always shows exactly
 * two (100 becomes "1.00").
 */
package cn.cydevex.util;

import android.text.Html;

import java.text.NumberFormat;

public class MoneyFormatter {
    public static String formatMoney(long money) {
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setMaximumFractionDigits(2);
        nf.setGroupingUsed(false);

        return nf.format((double) money / 100);
    }

    public static String formatMoneyFixed(long money) {
        return String.format("%.2f", (double) money / 100);
    }

    public static String getYenSymbol() {
        return String.valueOf(Html.fromHtml("&yen"));
    }
}
