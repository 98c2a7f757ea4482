// Stand-in of the host's plug-in API, not the host itself: a text field for a number within a range.
package com.treestar.lib.gui.numberfields;

import java.text.ParseException;

import javax.swing.JTextField;

public class RangedDoubleTextField extends JTextField {

    private final double min;
    private final double max;
    private final IntlFormatter formatter;
    private double value;

    public RangedDoubleTextField(double min, double max, IntlFormatter formatter) {
        this.min = min;
        this.max = max;
        this.formatter = formatter;
    }

    public void setDouble(double newValue) {
        value = Math.max(min, Math.min(max, newValue));
        setText(formatter.format(value));
    }

    /** The typed number kept within the range; text that is no number leaves the last value. */
    public double getDouble() {
        try {
            value = Math.max(min, Math.min(max, formatter.parse(getText())));
        } catch (ParseException e) {
            setText(formatter.format(value));
        }
        return value;
    }
}
