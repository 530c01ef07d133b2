/*
 * Stand-in for the device's PDF engine, which Robolectric lacks (no native pdf library). On SDK 35
 * PdfRenderer and PdfRenderer.Page hand every call to the hidden PdfProcessor; this shadow of it
 * reads the page count and each page's MediaBox size from the file, so the real PdfRenderer code
 * runs. Rendering leaves the page as it is (blank).
 */
package host;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.RenderParams;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.graphics.pdf.PdfProcessor", isInAndroidSdk = false, minSdk = 35)
public class ShadowPdfProcessor {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?!s)");
    private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[\\s*(-?[\\d.]+)\\s+(-?[\\d.]+)\\s+(-?[\\d.]+)\\s+(-?[\\d.]+)\\s*\\]");
    private final List<int[]> pages = new ArrayList<>();

    @Implementation protected void create(ParcelFileDescriptor input, LoadParams params) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        FileInputStream in = new FileInputStream(input.getFileDescriptor());
        byte[] chunk = new byte[8192];
        for (int read; (read = in.read(chunk)) != -1; ) bytes.write(chunk, 0, read);
        String text = bytes.toString(StandardCharsets.ISO_8859_1.name());
        if (!text.startsWith("%PDF-")) throw new IOException("file not in PDF format or corrupted");
        Matcher first = MEDIA_BOX.matcher(text);
        int[] inherited = first.find() ? size(first) : new int[]{612, 792};
        Matcher page = PAGE.matcher(text);
        // Pages are found by matching /Type /Page in the raw bytes, so pages inside compressed
        // object streams are missed. The count can then fall short of what the device's PDF engine
        // reports.
        while (page.find()) {
            int start = Math.max(0, text.lastIndexOf(" obj", page.start()));
            int end = text.indexOf("endobj", page.end());
            Matcher box = MEDIA_BOX.matcher(text.substring(start, end < 0 ? text.length() : end));
            pages.add(box.find() ? size(box) : inherited);
        }
    }

    private static int[] size(Matcher box) {
        return new int[]{
                Math.round(Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1))),
                Math.round(Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2)))};
    }

    @Implementation protected int getNumPages() { return pages.size(); }

    @Implementation protected int getPageWidth(int index) { return pages.get(index)[0]; }

    @Implementation protected int getPageHeight(int index) { return pages.get(index)[1]; }

    @Implementation protected void retainPage(int index) {}

    @Implementation protected void releasePage(int index) {}

    @Implementation protected void renderPage(int index, Bitmap destination, Rect clip, Matrix transform, RenderParams params, boolean renderFormFields) {}

    @Implementation protected void ensurePdfDestroyed() { pages.clear(); }
}
