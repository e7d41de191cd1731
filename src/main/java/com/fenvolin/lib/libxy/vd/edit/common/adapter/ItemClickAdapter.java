/*
 * Base RecyclerView adapter that reports taps and long presses on item views along with the item's
 * adapter position. Subclasses create and bind holders through the two abstract methods. Each
 * bound item view gets this adapter as its handler. A click looks up the view's position in the
 * RecyclerView kept weakly from onCreateViewHolder, then calls the matching listener.
 */
package com.fenvolin.lib.libxy.vd.edit.common.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;

public abstract class ItemClickAdapter<V extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<V>
        implements View.OnClickListener, View.OnLongClickListener {

    protected OnItemClickListener clickListener;
    protected OnItemLongClickListener longClickListener;
    /**
     * Weak, so it does not keep the RecyclerView reachable; only the first parent passed to
     * onCreateViewHolder is stored.
     */
    private WeakReference<RecyclerView> recyclerViewRef;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(View view, int position);
    }

    @Override
    public void onBindViewHolder(V holder, int position) {
        if (holder != null) {
            // Listeners are attached only at bind time, so a listener set after items are bound
            // reaches those views only once they are rebound.
            if (clickListener != null) {
                // if click listener exists
                holder.itemView.setOnClickListener(this);
            }

            if (longClickListener != null) {
                holder.itemView.setOnLongClickListener(this);
            }

            bindItemViewHolder(holder, position);
        }
    }

    @Override
    public V onCreateViewHolder(ViewGroup parent, int viewType) {
        if (recyclerViewRef == null) {
            recyclerViewRef = new WeakReference<>((RecyclerView) parent);
        }
        return createItemViewHolder(parent, viewType);
    }

    public void setClickListener(OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(View v) {
        final RecyclerView rv = recyclerViewRef.get();
        if (rv != null) {
            // The position is looked up when the click happens, not captured at bind, so it stays
            // correct after inserts or moves; NO_POSITION, as for a view being removed, skips the
            // callback.
            final int position = rv.getChildAdapterPosition(v);
            final OnItemClickListener listener = clickListener;
            if (listener != null && position != RecyclerView.NO_POSITION) {
                listener.onItemClick(v, position);
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        final RecyclerView rv = recyclerViewRef.get();
        if (rv != null) {
            final int position = rv.getChildAdapterPosition(v);
            final OnItemLongClickListener listener = longClickListener;
            // The listener's return value decides whether the long press is consumed; with no
            // listener or no position it is not consumed.
            return listener != null && position != RecyclerView.NO_POSITION
                    && listener.onItemLongClick(v, position);
        }
        return true;
    }

    public abstract V createItemViewHolder(ViewGroup parent, int viewType);

    public abstract void bindItemViewHolder(V holder, int position);
}
