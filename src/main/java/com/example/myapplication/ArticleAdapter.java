/*
 * Shows each article as a grid cell with its id, name and vendor text and an image read from the
 * app files directory under the article id, and forwards image taps to an optional listener. The
 * activity supplies the list at construction and replaces it through updateData.
 * onCreateViewHolder inflates a cell once, and onBindViewHolder refills it for each position it is
 * reused for. The listener is read at tap time, so it may be set before or after cells are bound.
 */
package com.example.myapplication;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.List;

/**
 * Grid cells for the catalogue: id, name, vendor and the image saved as files/<id>.png.
 */
public class ArticleAdapter extends RecyclerView.Adapter<ArticleAdapter.ArticleViewHolder> {

    public interface OnImageClickListener {
        void onImageClick(Article article, Bitmap imageBitmap);
    }

    private final Context context;
    private List<Article> articles;
    private OnImageClickListener imageClickListener;

    public ArticleAdapter(Context context, List<Article> articles) {
        this.context = context;
        this.articles = articles;
    }

    /**
     * Keeps the given list itself rather than a copy and redraws every cell, since no per-item
     * change is reported.
     */
    public void updateData(List<Article> newArticles) {
        articles = newArticles;
        notifyDataSetChanged();
    }

    public void setOnImageClickListener(OnImageClickListener listener) {
        imageClickListener = listener;
    }

    @NonNull
    @Override
    public ArticleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_article, parent, false);
        return new ArticleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ArticleViewHolder holder, int position) {
        Article article = articles.get(position);
        holder.textId.setText(article.id);
        holder.textName.setText(article.name);
        holder.textVendor.setText(article.vend);
        // Null when no image is saved yet; the view is then left empty.
        Bitmap bitmap = PromoImageAdapter.decodeSampledBitmap(new File(context.getFilesDir(), article.id + ".png"),
                context.getResources().getDisplayMetrics().widthPixels);
        // Setting null here also clears an image left over from the article this recycled cell
        // showed before.
        holder.imageView.setImageBitmap(bitmap);
        // The handler captures this bind's article and bitmap, so a tap reports exactly what the
        // cell shows, including a null bitmap.
        holder.imageView.setOnClickListener(v -> {
            if (imageClickListener != null) imageClickListener.onImageClick(article, bitmap);
        });
    }

    @Override
    public int getItemCount() {
        return articles.size();
    }

    /**
     * Looks each child view up once per inflated cell, so rebinding only sets values.
     */
    static class ArticleViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView textId;
        TextView textName;
        TextView textVendor;

        ArticleViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.imageView);
            textId = itemView.findViewById(R.id.textId);
            textName = itemView.findViewById(R.id.textName);
            textVendor = itemView.findViewById(R.id.textVendor);
        }
    }
}
