/*
 * Acts as a page's file input by calling the WebChromeClient that MainActivity sets on its
 * WebView. The system picker is answered through Robolectric, and the test checks what the page's
 * callback receives. choose opens the chooser and records the picker intent it starts; pick then
 * returns chosen URIs as that intent's result and waits for the page's answer. The page gets null
 * with a toast when content, count or size breaks the upload rules. It also gets null when the
 * picker is cancelled, replaced by a newer chooser, or no app can pick.
 */
package com.fentezo.tiendamix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebView;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import host.Host;

/** A page's file field, through the WebChromeClient that MainActivity gives its WebView. */
public class UploadTest extends AppTest {
    /**
     * File URIs of the server's sample files, so real PDF and PNG bytes are read.
     */
    private static final Uri PDF = Uri.fromFile(new File("stubs/server/files/docs/catalogo.pdf"));
    private static final Uri PNG = Uri.fromFile(new File("stubs/server/files/img/oferta.png"));

    private MainActivity activity;

    /**
     * What the page's callback received. answered tells a null answer apart from no answer at all.
     */
    private static final class Page {
        Uri[] files;
        boolean answered;
        ShadowActivity.IntentForResult picker;
    }

    @Before public void startApp() {
        activity = start(new Intent());
    }

    private Page choose(int mode) {
        WebView web = activity.findViewById(R.id.webView);
        Page page = new Page();
        // The chooser must return true, meaning it takes the callback; the lambda stands for the
        // page's ValueCallback.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, files -> {
            page.files = files;
            page.answered = true;
        }, Host.fileField(mode)));
        page.picker = shadowOf(activity).getNextStartedActivityForResult();
        return page;
    }

    /** The user picks these files in the system picker; the page's answer is awaited. */
    private Page pick(Uri... files) {
        Page page = choose(FileChooserParams.MODE_OPEN_MULTIPLE);
        // The first URI creates the ClipData and the rest are added as items, so files must hold
        // at least one URI.
        ClipData clip = ClipData.newRawUri("", files[0]);
        for (int i = 1; i < files.length; i++) clip.addItem(new ClipData.Item(files[i]));
        Intent result = new Intent();
        result.setClipData(clip);
        // The picker's answer comes back as RESULT_OK through the activity's result path. The main
        // looper is then run until the page is answered, because the checks may finish later.
        shadowOf(activity).receiveResult(page.picker.intent, Activity.RESULT_OK, result);
        await(() -> page.answered);
        return page;
    }

    @Test public void pickedPdfAndPngReachThePage() {
        Page page = pick(PDF, PNG);
        assertArrayEquals(new Uri[]{PDF, PNG}, page.files);
        Intent picker = page.picker.intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));
        // The picker is limited to the app's allowed MIME types and, for MODE_OPEN_MULTIPLE,
        // allows several files.
        assertArrayEquals(AppConfig.SAFE_UPLOAD_MIME_TYPES, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    }

    @Test public void filesOutsideTheRulesAreRefusedWithAMessage() throws Exception {
        // A .pdf name over plain text is refused, so content is checked, not just the name. One
        // bad file also refuses the whole pick, including the valid PDF beside it.
        File disguised = new File(app.getCacheDir(), "comprobante.pdf");
        Files.write(disguised.toPath(), "no soy un PDF".getBytes(StandardCharsets.UTF_8));
        assertRefused(pick(PDF, Uri.fromFile(disguised)), "Solo se pueden subir archivos PDF, JPEG, PNG o WEBP.");

        // One more than MAX_UPLOAD_FILES; the expected message names 10 as the limit.
        assertRefused(pick(Collections.nCopies(AppConfig.MAX_UPLOAD_FILES + 1, PNG).toArray(new Uri[0])), "Solo se pueden subir 10 archivos a la vez.");

        File large = new File(app.getCacheDir(), "grande.pdf");
        // A real PDF header padded by setLength to one byte over MAX_UPLOAD_BYTES, so only the
        // size rule can refuse it.
        try (RandomAccessFile out = new RandomAccessFile(large, "rw")) {
            out.write("%PDF-1.4\n".getBytes(StandardCharsets.US_ASCII));
            out.setLength(AppConfig.MAX_UPLOAD_BYTES + 1);
        }
        assertRefused(pick(Uri.fromFile(large)), "El archivo supera el máximo de subida permitido.");
    }

    /**
     * A refusal answers the page with null, not an empty array, and shows a toast with exactly
     * this message.
     */
    private static void assertRefused(Page page, String message) {
        assertNull(page.files);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
    }

    @Test public void cancelledReplacedOrMissingPickerGivesThePageNothing() {
        // Opening a second chooser while the first is pending answers the first with null.
        // MODE_OPEN sets EXTRA_ALLOW_MULTIPLE to false.
        Page first = choose(FileChooserParams.MODE_OPEN);
        Page second = choose(FileChooserParams.MODE_OPEN);
        assertTrue(first.answered);
        assertNull(first.files);
        assertFalse(second.answered);
        assertFalse(second.picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        // A cancelled picker with no data still answers the page with null. WebView offers no
        // further chooser until the callback is answered.
        shadowOf(activity).receiveResult(second.picker.intent, Activity.RESULT_CANCELED, null);
        assertTrue(second.answered);
        assertNull(second.files);

        // With checkActivities on, Robolectric refuses an intent that no installed activity
        // handles, so no picker opens. The page is answered with null at once and a toast explains
        // why.
        shadowOf(app).checkActivities(true);
        Page noPicker = choose(FileChooserParams.MODE_OPEN);
        assertTrue(noPicker.answered);
        assertNull(noPicker.files);
        assertEquals("No hay una app para elegir archivos.", ShadowToast.getTextOfLatestToast());
    }
}
