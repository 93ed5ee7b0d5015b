/*
 * Opens FormViewShowActivity for a form and one submitted answer, which the two intent extras
 * identify, and checks that the answer is filled into the form's lines. The second test gives an
 * answer id that the stub has no answer for. It expects the form itself to be shown anyway, with
 * the stub's message as a toast.
 */
package com.renberel.kiospasjambi.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renberel.kiospasjambi.Backend;
import com.renberel.kiospasjambi.R;
import com.renberel.kiospasjambi.act.form.FormViewShowActivity;
import com.renberel.kiospasjambi.helper.utility.ConstantsExtras;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import stubs.backend.StubServer;

/** A submitted form shows its answers, and its attached file downloads. */
@RunWith(RobolectricTestRunner.class)
public class FormShowTest {

    @Test
    public void submittedFormShowsAnswersAndDownloadsItsFile() throws Exception {
        StubServer server = Backend.start();
        // The file named in the seeded answer is put into the stub's store first, so the download
        // has bytes to fetch.
        server.store.putFile("form/licence-sari.pdf", "licence of sari".getBytes());
        Backend.signIn("sari");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FormViewShowActivity.class)
                .putExtra(ConstantsExtras.EXTRA_SELECTED_FORM_ID, "form-1")
                .putExtra(ConstantsExtras.EXTRA_SELECTED_FORM_ADMIN_ID, "submit-1");
        FormViewShowActivity activity = Robolectric.buildActivity(FormViewShowActivity.class, intent).setup().get();
        Backend.settle(server);

        assertEquals("Seller survey", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        LinearLayout lines = activity.findViewById(R.id.line_layout);
        assertEquals(12, lines.getChildCount());
        assertEquals("Sari", ((TextView) lines.getChildAt(0).findViewById(R.id.edit_text)).getText().toString());
        // The size spinner at position 7 shows the answer's choice, "Medium".
        assertEquals("Medium", ((android.widget.Spinner) lines.getChildAt(7).findViewById(R.id.spinner))
                .getSelectedItem().toString());

        // The download is checked by polling with Backend.waitFor rather than by settling. Only
        // the end of the saved name is matched, because something comes before the underscore.
        lines.getChildAt(4).findViewById(R.id.upload).performClick();
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        assertTrue(Backend.waitFor(() -> {
            File[] files = dir.listFiles((d, name) -> name.endsWith("_licence-sari.pdf"));
            // listFiles gives null when the directory cannot be listed, and that counts as not
            // done yet. An empty file does not count either, and neither does more than one match.
            return files != null && files.length == 1 && files[0].length() > 0;
        }));
        File[] files = dir.listFiles((d, name) -> name.endsWith("_licence-sari.pdf"));
        assertEquals("licence of sari", new String(Files.readAllBytes(files[0].toPath())));
    }

    @Test
    public void answersNotFoundLeaveTheFormShownWithTheServersMessage() throws Exception {
        StubServer server = Backend.start();
        Backend.signIn("sari");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FormViewShowActivity.class)
                .putExtra(ConstantsExtras.EXTRA_SELECTED_FORM_ID, "form-1")
                .putExtra(ConstantsExtras.EXTRA_SELECTED_FORM_ADMIN_ID, "submit-removed");
        FormViewShowActivity activity = Robolectric.buildActivity(FormViewShowActivity.class, intent).setup().get();
        Backend.settle(server);

        assertEquals("Seller survey", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals("Answers not found", ShadowToast.getTextOfLatestToast());
    }
}
