/*
 * Shows a list of image files in a RecyclerView, decoding each file on one background thread and
 * handing the bitmap back to the main thread. A late result is thrown away unless three things
 * still match: the adapter's generation counter, which submitFiles and dispose bump; the holder's
 * bindToken, which cancelLoad bumps; and the holder's boundFile. decodeSampledBitmap reads the
 * image bounds first and calls calculateInSampleSize to choose a power-of-two downsample. dispose
 * is final: afterwards submitFiles does nothing and every bind shows an empty image.
 */
package com.example.myapplication;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Adapter that shows promo image files, decoding them off the UI thread.
 */
public final class PromoImageAdapter extends RecyclerView.Adapter<PromoImageAdapter.ImageViewHolder> {

    /**
     * Any decoded side above 4096 px, or more than 2.5 million decoded pixels, forces
     * calculateInSampleSize to keep halving.
     */
    @VisibleForTesting
    static final int MAX_DECODED_DIMENSION = 4096;

    @VisibleForTesting
    static final long MAX_DECODED_PIXELS = 2_500_000L;

    public interface OnImageClickListener {
        void onImageClick(@NonNull File imageFile);
    }

    private final List<File> images = new ArrayList<>();
    private final OnImageClickListener imageClickListener;
    /**
     * With a single thread, decodes run one at a time in the order they were submitted.
     */
    private final ExecutorService decoder = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Compared inside the main-thread callback that bind posts, so any bump before that callback
     * runs makes older results fail the check.
     */
    private int generation;
    private boolean disposed;

    public PromoImageAdapter(@NonNull OnImageClickListener imageClickListener) {
        this.imageClickListener = imageClickListener;
    }

    /**
     * Replaces the current carousel content. Every new submission invalidates older bitmap tasks.
     */
    public void submitFiles(@Nullable List<File> newImages) {
        if (disposed) return;
        // Bumping first makes every decode still in flight for the previous list discard its
        // bitmap.
        generation++;
        images.clear();
        if (newImages != null) {
            images.addAll(newImages);
        }
        notifyDataSetChanged();
    }

    /** Clears the carousel without tearing down the executor. */
    public void clear() {
        submitFiles(null);
    }

    /** Final shutdown: stops the decoder and drops pending results. */
    public void dispose() {
        // Marks the adapter disposed and bumps the generation so queued callbacks reject their
        // results; shutdownNow interrupts the running decode and removeCallbacksAndMessages drops
        // results that were already posted.
        disposed = true;
        generation++;
        images.clear();
        notifyDataSetChanged();
        decoder.shutdownNow();
        mainHandler.removeCallbacksAndMessages(null);
    }

    @NonNull
    @Override
    public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ImageView imageView = (ImageView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_promo_image, parent, false);
        return new ImageViewHolder(imageView);
    }

    @Override
    public void onBindViewHolder(@NonNull ImageViewHolder holder, int position) {
        // After dispose, views are only blanked, because images has been cleared.
        if (disposed) {
            holder.cancelLoad();
            holder.imageView.setImageDrawable(null);
            return;
        }
        File imageFile = images.get(position);
        holder.bind(imageFile, generation);
    }

    @Override
    public void onViewRecycled(@NonNull ImageViewHolder holder) {
        // Cancelling here stops a late bitmap from landing in a view that is being reused for
        // another row.
        holder.cancelLoad();
        holder.imageView.setImageDrawable(null);
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    /**
     * Decodes only the size needed by the current carousel item and never blocks the UI thread.
     */
    final class ImageViewHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;
        /**
         * Future of the current decode, cancelled with interruption by cancelLoad.
         */
        @Nullable Future<?> pendingLoad;
        @Nullable File boundFile;
        int boundGeneration;
        /**
         * Goes up on every cancelLoad, and bind calls cancelLoad, so each bind captures its own
         * token.
         */
        long bindToken;

        ImageViewHolder(@NonNull ImageView imageView) {
            super(imageView);
            this.imageView = imageView;
        }

        void bind(@NonNull File imageFile, int currentGeneration) {
            // cancelLoad also nulls boundFile, so the field is set again right after it.
            cancelLoad();
            imageView.setImageDrawable(null);
            boundFile = imageFile;
            boundGeneration = currentGeneration;
            // The listener reads boundFile when the click happens, so after a recycle, when
            // boundFile is null, a click does nothing.
            imageView.setOnClickListener(v -> {
                if (boundFile != null) {
                    imageClickListener.onImageClick(boundFile);
                }
            });

            // The view may not be laid out yet when it is bound, so the width falls back to the
            // parent's width and then to the screen width.
            int targetWidth = imageView.getWidth();
            if (targetWidth <= 0 && imageView.getParent() instanceof ViewGroup) {
                targetWidth = ((ViewGroup) imageView.getParent()).getWidth();
            }
            if (targetWidth <= 0) {
                targetWidth = imageView.getResources().getDisplayMetrics().widthPixels;
            }
            final int requestedWidth = targetWidth;
            final File requestedFile = imageFile;
            final int requestedGeneration = currentGeneration;
            // Captured after cancelLoad's increment, so it is this bind's own token.
            final long requestedToken = bindToken;
            pendingLoad = decoder.submit(() -> {
                Bitmap bitmap = decodeSampledBitmap(requestedFile, requestedWidth);
                // An interrupt from cancel(true) or shutdownNow means nobody wants the bitmap, so
                // it is recycled instead of posted.
                if (Thread.currentThread().isInterrupted()) {
                    if (bitmap != null) bitmap.recycle();
                    return;
                }
                mainHandler.post(() -> {
                    // Runs on the main thread, where the holder's fields are written, so these
                    // checks see the latest bind.
                    if (disposed || generation != requestedGeneration
                            || boundGeneration != requestedGeneration
                            || bindToken != requestedToken
                            || !requestedFile.equals(boundFile)) {
                        if (bitmap != null) bitmap.recycle();
                        return;
                    }
                    imageView.setImageBitmap(bitmap);
                    pendingLoad = null;
                });
            });
        }

        void cancelLoad() {
            // Increments even when nothing is pending, so a result already posted by an earlier
            // decode still fails its token check.
            bindToken++;
            if (pendingLoad != null) {
                pendingLoad.cancel(true);
                pendingLoad = null;
            }
            boundFile = null;
        }
    }

    /**
     * Uses inJustDecodeBounds first, then decodes with a power-of-two sample chosen from the
     * target width and the pixel and dimension limits. Any failure returns null.
     */
    @Nullable
    static Bitmap decodeSampledBitmap(@Nullable File file, int requestedWidth) {
        if (file == null || !file.isFile()) return null;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // The first pass only reads the dimensions into outWidth and outHeight and allocates
            // no pixel memory.
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
            // Files that cannot be read as images leave non-positive dimensions and return null
            // here.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = calculateInSampleSize(bounds.outWidth, bounds.outHeight,
                    Math.max(1, requestedWidth), MAX_DECODED_PIXELS);
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // Turning off density scaling keeps the output size exactly the source size divided by
            // the sample size.
            options.inScaled = false;
            return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        } catch (RuntimeException | OutOfMemoryError ignored) {
            return null;
        }
    }

    /**
     * Example: a 4000x3000 image requested at 1080 px. At 1 and 2 it still exceeds 2.5 million
     * pixels; at 4 it decodes 1000x750, within every limit, and 8 would only be 500 wide, so it
     * returns 4, a little narrower than asked because of the pixel cap.
     */
    static int calculateInSampleSize(int width, int height, int requestedWidth, long maxPixels) {
        int safeRequestedWidth = Math.max(1, requestedWidth);
        long safeMaxPixels = Math.max(1L, maxPixels);
        int sampleSize = 1;
        while (true) {
            long decodedWidth = Math.max(1L, divideRoundUp(width, sampleSize));
            long decodedHeight = Math.max(1L, divideRoundUp(height, sampleSize));
            boolean exceedsPixelLimit = decodedWidth * decodedHeight > safeMaxPixels;
            boolean exceedsDimensionLimit = decodedWidth > MAX_DECODED_DIMENSION
                    || decodedHeight > MAX_DECODED_DIMENSION;
            // Stops before doubling could overflow int.
            if (sampleSize > Integer.MAX_VALUE / 2) return sampleSize;
            int nextSampleSize = sampleSize * 2;
            // Keeps doubling while half the current size would still cover the requested width, so
            // the decoded width stays at least that wide unless a limit forces it lower.
            boolean nextSizeStillFillsWidth =
                    divideRoundUp(width, nextSampleSize) >= safeRequestedWidth;
            if (!exceedsPixelLimit && !exceedsDimensionLimit && !nextSizeStillFillsWidth) {
                return sampleSize;
            }
            sampleSize = nextSampleSize;
        }
    }

    /**
     * Integer ceiling division with the value raised to at least 1, for example 5 over 2 gives 3.
     */
    private static long divideRoundUp(int value, int divisor) {
        long safeValue = Math.max(1, value);
        return (safeValue + divisor - 1L) / divisor;
    }
}
