/*
 * RecyclerView adapter that draws each PDF page into a bitmap on one background thread. Binding
 * tags the row with its position and shows a cached bitmap if one exists, and otherwise queues a
 * render. The finished bitmap is cached and posted to the main thread, and it is applied only if
 * the row still carries that position. Page access is serialized on the renderer, and close stops
 * queued work and empties the cache.
 */
package com.fentezo.tiendamix;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PdfPageAdapter extends RecyclerView.Adapter<PdfPageAdapter.Holder> {
    private final PdfRenderer renderer;
    private final ExecutorService renderQueue = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final LruCache<Integer, Bitmap> cache;
    private volatile boolean closed = false;

    public PdfPageAdapter(PdfRenderer renderer) {
        this.renderer = renderer;
        // The cache budget is in KB: one eighth of the maximum heap, capped at 32 MB and raised to
        // at least 8 MB. Example: a 256 MB heap gives 32 MB, and a 48 MB heap gives 6 MB, which is
        // raised to 8 MB.
        int maxKb = (int) Math.min(32 * 1024L, Runtime.getRuntime().maxMemory() / 1024 / 8);
        cache = new LruCache<Integer, Bitmap>(Math.max(8 * 1024, maxKb)) {
            // Sizes are counted in KB to match the budget's units.
            @Override protected int sizeOf(Integer key, Bitmap value) {
                return value.getAllocationByteCount() / 1024;
            }
        };
    }

    @NonNull @Override public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pdf_page, parent, false);
        return new Holder(view);
    }

    @Override public void onBindViewHolder(@NonNull Holder holder, int position) {
        // The tag lets a finished render check whether this holder has since been rebound to
        // another page.
        holder.itemView.setTag(position);
        Bitmap cached = cache.get(position);
        if (cached != null && !cached.isRecycled()) {
            holder.progress.setVisibility(View.GONE);
            holder.image.setImageBitmap(cached);
            return;
        }
        // Clears the old image so a recycled row does not show another page while this one
        // renders.
        holder.image.setImageDrawable(null);
        holder.image.setBackgroundColor(Color.WHITE);
        holder.progress.setVisibility(View.VISIBLE);
        // The width is the screen width less 24 px, clamped to 720..1600. Example: a 1080 px
        // screen gives 1056, and a 600 px screen gives 720.
        int width = Math.max(720, Math.min(1600, holder.itemView.getResources().getDisplayMetrics().widthPixels - 24));
        renderQueue.execute(() -> render(position, width, holder));
    }

    private void render(int position, int width, Holder holder) {
        if (closed) return;
        Bitmap bitmap = null;
        try {
            // PdfRenderer allows only one open page at a time, so page work is serialized on the
            // renderer. closed is checked again inside the lock in case close ran while this task
            // waited.
            synchronized (renderer) {
                if (closed) return;
                try (PdfRenderer.Page page = renderer.openPage(position)) {
                    int targetWidth = Math.max(1, width);
                    // The height keeps the page's aspect ratio, capped at 2600 px. Example: width
                    // 1056 with a 612x792 page gives round(1366.6) = 1367.
                    int targetHeight = Math.max(1, Math.min(2600, Math.round(targetWidth * ((float) page.getHeight() / Math.max(1, page.getWidth())))));
                    bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
                    // The bitmap is filled white first, and the page is drawn on top of that
                    // background.
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                }
            }
            cache.put(position, bitmap);
            Bitmap finished = bitmap;
            main.post(() -> {
                // If the screen has closed or the row now shows another page, the bitmap is only
                // kept in the cache.
                if (!closed && Integer.valueOf(position).equals(holder.itemView.getTag())) {
                    holder.progress.setVisibility(View.GONE);
                    holder.image.setImageBitmap(finished);
                }
            });
        } catch (Exception ignored) {
            // On failure, a bitmap the cache does not hold is recycled. The spinner stops if the
            // row still shows this position, and the image stays blank.
            if (bitmap != null && cache.get(position) != bitmap && !bitmap.isRecycled()) bitmap.recycle();
            main.post(() -> {
                if (Integer.valueOf(position).equals(holder.itemView.getTag())) {
                    holder.progress.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override public int getItemCount() { return renderer.getPageCount(); }

    public void close() {
        closed = true;
        // shutdownNow drops queued renders and interrupts the running one, so pending pages are
        // never drawn.
        renderQueue.shutdownNow();
        cache.evictAll();
    }

    static final class Holder extends RecyclerView.ViewHolder {
        final ImageView image;
        final ProgressBar progress;
        Holder(View view) {
            super(view);
            image = view.findViewById(R.id.pdfPageImage);
            progress = view.findViewById(R.id.pdfPageProgress);
        }
    }
}
