/*
 * Follows files from the web view to the device: a PDF link opens an in-app page viewer, an image
 * download is handed to the system viewer, and SecureDownloader is driven directly for its
 * refusals, naming and size cap. Each download waits for its callback through the shared await
 * loop. The size test writes a large file into the server's file folder and deletes it afterwards,
 * even when the assertion fails.
 */
package com.fentezo.tiendamix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class DownloadsTest extends AppTest {
    private static final class Outcome {
        SecureDownloader.Result result;
        Exception error;
        boolean done;
    }

    /**
     * Leaves every argument except the URL and the content disposition as null, so the downloader
     * has to work out the name and type itself.
     */
    private Outcome download(String url, String disposition) {
        Outcome outcome = new Outcome();
        SecureDownloader.download(app, url, null, null, disposition, null, (result, error) -> {
            outcome.result = result;
            outcome.error = error;
            outcome.done = true;
        });
        await(() -> outcome.done);
        return outcome;
    }

    /**
     * Mimics a user tapping a main-frame GET link with no extra headers, which is the case the web
     * view client decides on.
     */
    private static WebResourceRequest link(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test public void pdfLinkShowsItsPagesAndBackClosesTheViewer() {
        MainActivity activity = start(new Intent());
        WebView web = activity.findViewById(R.id.webView);
        // Returning true means the app takes the PDF link itself instead of letting the web view
        // load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link("https://store.example/docs/catalogo.pdf")));
        RecyclerView pages = activity.findViewById(R.id.pdfPages);
        await(() -> pages.getVisibility() == View.VISIBLE);
        assertEquals(2, pages.getAdapter().getItemCount());
        // The pages list makes no child views until it has been measured and laid out, so it is
        // sized by hand before the first page is read.
        pages.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        pages.layout(0, 0, 1080, 4000);
        ImageView page = pages.getChildAt(0).findViewById(R.id.pdfPageImage);
        // Pages render asynchronously, so the drawable is awaited before its size is checked.
        // Worked number: 720 × 792 / 612 = 931.76, which gives 932.
        await(() -> page.getDrawable() != null);
        // The page keeps its 612 x 792 shape at the adapter's smallest width, 720.
        assertEquals(932, page.getDrawable().getIntrinsicHeight());
        // An ordinary store page is left to the web view.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link("https://store.example/productos")));
        // Back closes the viewer first and leaves the activity running.
        activity.onBackPressed();
        assertEquals(View.GONE, pages.getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test public void imageDownloadOpensTheSystemViewer() {
        MainActivity activity = start(new Intent());
        WebView web = activity.findViewById(R.id.webView);
        // The test calls the download listener as the web view would, passing a content length of
        // 219.
        shadowOf(web).getDownloadListener().onDownloadStart("https://store.example/img/oferta.png", "UA", null, "image/png", 219);
        Intent viewer = awaitStarted(Intent.ACTION_VIEW);
        assertEquals("image/png", viewer.getType());
        // The file is shared through the app's own file provider, with a read grant so the viewer
        // can open it.
        assertEquals("com.fentezo.tiendamix.files", viewer.getData().getAuthority());
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test public void downloaderKeepsToSafeStoreFiles() {
        // In order: another host is refused, a store link whose answer tries to leave is refused,
        // a plain PDF succeeds, an apk is refused as a SecurityException, and a missing file
        // reports its HTTP status.
        assertTrue(download("https://cdn.example/catalogo.pdf", null).error.getMessage().contains("fuera de TiendaMix"));
        assertTrue(download("https://store.example/docs/catalogo-externo.pdf", null).error.getMessage().contains("intentó salir"));
        assertEquals("application/pdf", download("https://store.example/docs/catalogo-2025.pdf", null).result.mime);
        Exception notAllowed = download("https://store.example/apk/TiendaMix-15.apk", null).error;
        assertTrue(notAllowed instanceof SecurityException && notAllowed.getMessage().startsWith("Formato de descarga no permitido"));
        assertTrue(download("https://store.example/docs/nada.pdf", null).error.getMessage().contains("HTTP 404"));
        // Name cleaning traced: ':', '*', '?', '<', '>' and '|' each become '_', and the tab
        // becomes a space, so the name becomes fac_tu_ra_ _1__.pdf.
        SecureDownloader.Result named = download("https://store.example/docs/catalogo.pdf", "attachment; filename=\"fac:tu*ra?\t<1>|.pdf\"").result;
        assertEquals("fac_tu_ra_ _1__.pdf", named.name);
        // The saved file name carries a prefix ending in '_', and after that prefix it holds the
        // cleaned name.
        assertEquals("fac_tu_ra_ _1__.pdf", named.file.getName().substring(named.file.getName().indexOf('_') + 1));
    }

    @Test public void downloaderCapsTheSize() throws Exception {
        Path big = Paths.get("stubs", "server", "files", "docs", "grande.pdf");
        // 30 MiB plus one byte (31,457,281 bytes). Only the first eight bytes carry the PDF header
        // and the rest are spaces, so the type check passes and the size is what is refused.
        byte[] bytes = new byte[30 * 1024 * 1024 + 1];
        Arrays.fill(bytes, (byte) ' ');
        System.arraycopy("%PDF-1.4".getBytes(), 0, bytes, 0, 8);
        try {
            Files.write(big, bytes);
            assertTrue(download("https://store.example/docs/grande.pdf", null).error.getMessage().contains("supera el máximo"));
        } finally {
            Files.deleteIfExists(big);
        }
    }
}
