/*
 * Parses an EditText's text as a number, returning INVALID_TEXT (-1) in place of a
 * NumberFormatException. Also formats doubles without a needless .0.
 */
package com.zenribex.library.util;

import android.util.Log;
import android.widget.EditText;

public class EditTextUtil {

    public static final int INVALID_TEXT = -1;

    public static double validateDouble(EditText editText) {
        double quantity;
        try {
            quantity = Double.parseDouble(editText.getText()
                    .toString());
        } catch (NumberFormatException e) {

            Log.e(EditTextUtil.class.getName(), editText.getText().toString()
                    + " is not double");
            // A typed -1 and unparsable text such as "" or "1,5" give the same result.
            quantity = INVALID_TEXT;
        }
        return quantity;
    }

    public static long validateLong(EditText editText) {
        long number;
        try {
            number = Long.parseLong(editText.getText()
                    .toString());
        } catch (NumberFormatException e) {

            Log.e(EditTextUtil.class.getName(), editText.getText().toString()
                    + " is not long");
            number = INVALID_TEXT;
        }
        return number;
    }

    /**
     * Parses as int but widens to double, so "7" gives 7.0, and a value past int range such as
     * "3000000000" gives -1.
     */
    public static double validateInteger(EditText editText) {
        double number;
        try {
            number = Integer.parseInt(editText.getText()
                    .toString());
        } catch (NumberFormatException e) {
            Log.e(EditTextUtil.class.getName(), editText.getText().toString()
                    + " is not integer");
            number = INVALID_TEXT;
        }
        return number;
    }

    public static String formatDouble(double decimalNumber) {
        // E.g. 3.0 casts to 3 and compares equal, giving "3"; 3.5 gives "3.5"; 1e10 saturates to
        // Integer.MAX_VALUE, compares unequal and prints "1.0E10".
        int intNumber = (int) decimalNumber;
        return (decimalNumber == intNumber)? intNumber + ""
                : decimalNumber + "";
    }
}
