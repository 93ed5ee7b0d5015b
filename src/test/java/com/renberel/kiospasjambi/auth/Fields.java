package com.renberel.kiospasjambi.auth;

import android.app.Activity;
import android.widget.EditText;

import com.renberel.kiospasjambi.R;

/** Test helper: types into the fields of the sign-in screens. */
final class Fields {
    /** The six one-digit inputs of a mailed or texted code. */
    private static final int[] CODE = {R.id.verify_input_1, R.id.verify_input_2, R.id.verify_input_3,
            R.id.verify_input_4, R.id.verify_input_5, R.id.verify_input_6};

    private Fields() {
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Types the code's digits into the code inputs, one a box. */
    static void typeCode(Activity activity, String code) {
        for (int i = 0; i < code.length(); i++) {
            type(activity, CODE[i], code.substring(i, i + 1));
        }
    }
}
