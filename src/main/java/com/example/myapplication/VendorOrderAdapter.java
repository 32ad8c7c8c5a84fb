/*
 * Shows vendor names in a RecyclerView whose rows can be reordered by dragging. Touching a row's
 * drag handle passes that row's holder to the StartDragListener, and onItemMove swaps entries in
 * the backing list. The list given to the constructor is the one changed and returned by
 * getCurrentOrder.
 */
package com.example.myapplication;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

public class VendorOrderAdapter extends RecyclerView.Adapter<VendorOrderAdapter.VendorViewHolder> {
    /**
     * The caller's own list, which every move changes in place.
     */
    private List<String> vendors;
    private StartDragListener startDragListener;

    public interface StartDragListener {
        void onStartDrag(RecyclerView.ViewHolder viewHolder);
    }

    public VendorOrderAdapter(List<String> vendors) {
        this.vendors = vendors;
    }

    @NonNull
    @Override
    public VendorViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_vendor_order, parent, false);
        return new VendorViewHolder(view);
    }

    public void setStartDragListener(StartDragListener listener) {
        this.startDragListener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull VendorViewHolder holder, int position) {
        holder.textVendor.setText(vendors.get(position));
        // Consumes only ACTION_DOWN, and only when a listener is set; any other touch event is
        // left unhandled.
        holder.dragHandle.setOnTouchListener((v, event) -> {
            if (startDragListener != null && event.getAction() == MotionEvent.ACTION_DOWN) {
                startDragListener.onStartDrag(holder);
                return true;
            }
            return false;
        });
    }

    @Override
    public int getItemCount() {
        return vendors.size();
    }

    /**
     * Swaps just the two positions, so moving 0 straight to 2 exchanges items 0 and 2 and leaves
     * item 1 where it was.
     */
    public void onItemMove(int fromPosition, int toPosition) {
        Collections.swap(vendors, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<String> getCurrentOrder() {
        return vendors;
    }

    static class VendorViewHolder extends RecyclerView.ViewHolder {
        TextView textVendor;
        ImageView dragHandle;

        public VendorViewHolder(@NonNull View itemView) {
            super(itemView);
            textVendor = itemView.findViewById(R.id.textVendorOrder);
            dragHandle = itemView.findViewById(R.id.dragHandle);
        }
    }
}
