// Stand-in of the host's plug-in API, not the host itself: number format of the user's locale.
package com.treestar.lib.gui.numberfields;

import java.text.NumberFormat;
import java.text.ParseException;

public class IntlFormatter {

    private final NumberFormat format = NumberFormat.getNumberInstance();

    public IntlFormatter(int decimals) {
        format.setMinimumFractionDigits(decimals);
        format.setMaximumFractionDigits(decimals);
    }

    public String format(double value) {
        return format.format(value);
    }

    public double parse(String text) throws ParseException {
        return format.parse(text.trim()).doubleValue();
    }
}
