/*
 * Fills the seller survey in FormViewActivity against the stub server and checks what reaches the
 * stub's form_submits table and its file store. The survey's 12 lines are addressed by their
 * position in line_layout. Each answer is given the way a user would give it: typing, a date
 * dialog, clicks, or a result returned to a picker that the line started. Pickers are answered
 * through answerForResult, which must follow the click that started them.
 */
package com.renberel.kiospasjambi.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.form.FormViewActivity;
import com.renberel.kiospasjambi.helper.PrefManager;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;
import com.renberel.kiospasjambi.helper.utility.ConstantsTag;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import stubs.backend.StubServer;

/** A user fills the seller survey (every kind of line) and sends it. */
@RunWith(RobolectricTestRunner.class)
public class FormFillTest {

    /**
     * Takes the next pending start-for-result from the shadow and returns RESULT_OK with data to
     * it. If no such start is pending, started is null and the call fails.
     */
    private static void answerForResult(FormViewActivity activity, Intent data) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data);
    }

    @Test
    public void fillEveryKindOfLineAndSend() throws Exception {
        StubServer server = Backend.start();
        Backend.signIn("budi");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FormViewActivity.class)
                .putExtra(ConstantsExtras.EXTRA_SELECTED_FORM_ID, "form-survey");
        FormViewActivity activity = Robolectric.buildActivity(FormViewActivity.class, intent).setup().get();
        Backend.settle(server);

        assertEquals("Seller survey", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        LinearLayout lines = activity.findViewById(R.id.line_layout);
        // The positions used below are 0 name, 2 opening date, 3 employees, 4 licence file, 7 size
        // spinner, 8 delivery switch, 9 goods checkboxes and 10 location.
        assertEquals(12, lines.getChildCount());
        // the file and location buttons have words
        assertTrue(((TextView) lines.getChildAt(4).findViewById(R.id.upload)).getText().length() > 0);
        assertTrue(((TextView) lines.getChildAt(10).findViewById(R.id.select_button)).getText().length() > 0);

        // the required name is empty: refused, nothing sent
        activity.findViewById(R.id.button_submit).performClick();
        Backend.settle(server);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Your name"));
        // When the submit is refused, the stub's table keeps only its 3 seeded rows.
        assertEquals(3, server.store.table("form_submits").length());

        ((EditText) lines.getChildAt(0).findViewById(R.id.edit_text)).setText("Budi");
        // Clicking the date field opens a DatePickerDialog, which is then taken as the latest
        // dialog.
        lines.getChildAt(2).findViewById(R.id.edit_text).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months count from 0, so this picks 15 January 2020. After OK the main looper is idled so
        // the picked date gets written into the field.
        date.updateDate(2020, 0, 15);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((EditText) lines.getChildAt(3).findViewById(R.id.edit_text)).setText("4");

        // The licence is written into the cache directory so that the uri handed back to the
        // upload line points at real bytes.
        File licence = new File(RuntimeEnvironment.getApplication().getCacheDir(), "licence.pdf");
        Files.write(licence.toPath(), "licence".getBytes());
        lines.getChildAt(4).findViewById(R.id.upload).performClick();
        answerForResult(activity, new Intent().setData(Uri.fromFile(licence)));
        Backend.settle(server);
        // The name shown after the upload is the one the stub stored the file under, and it only
        // has to end in the picked file's name.
        String stored = ((TextView) lines.getChildAt(4).findViewById(R.id.file)).getText().toString();
        assertTrue(stored.endsWith("licence.pdf"));

        ((Spinner) lines.getChildAt(7).findViewById(R.id.spinner)).setSelection(2);
        lines.getChildAt(8).findViewById(R.id.switch_toggle).performClick();
        ((LinearLayout) lines.getChildAt(9).findViewById(R.id.checkbox_layout)).getChildAt(0).performClick();
        lines.getChildAt(10).findViewById(R.id.select_button).performClick();
        // The location result carries a name, a latitude and a longitude as extras, and they are
        // sent joined with semicolons: "Pasar Angso Duo;-1.6;103.6".
        answerForResult(activity, new Intent().putExtra(ConstantsTag.TAG_PLACE_NAME, "Pasar Angso Duo")
                .putExtra(ConstantsTag.TAG_PLACE_LAT, -1.6).putExtra(ConstantsTag.TAG_PLACE_LNG, 103.6));

        activity.findViewById(R.id.button_submit).performClick();
        Backend.settle(server);

        JSONArray submits = server.store.table("form_submits");
        // The new submit is the fourth row, at index 3, after the 3 seeded ones.
        assertEquals(4, submits.length());
        JSONObject data = submits.getJSONObject(3).getJSONObject("data");
        assertEquals("Budi", data.getString("Name"));
        assertEquals("4", data.getString("Employees"));
        assertEquals("Large", data.getString("Size"));
        // The switch is sent as "1" when it is on, and the first checkbox sends its label,
        // "Fruit".
        assertEquals("1", data.getString("Delivery"));
        assertEquals("Fruit", data.getString("Goods"));
        assertEquals("Pasar Angso Duo;-1.6;103.6", data.getString("Location"));
        assertEquals(stored, data.getString("Licence"));
        // Only the year is checked, so the format of the date is left open.
        assertTrue(data.getString("Opening date").contains("2020"));
        // The stub's file under "form/" plus the stored name reads back the bytes written earlier,
        // and a sent form closes the activity.
        assertEquals("licence", new String(server.store.file("form/" + stored)));
        assertTrue(activity.isFinishing());
    }
}
