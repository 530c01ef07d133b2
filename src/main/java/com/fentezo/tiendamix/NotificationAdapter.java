package com.fentezo.tiendamix;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the notification center: title, message and date. Unread items are bold, read ones
 * dimmed. A tap hands the item to the listener.
 */
public final class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.Holder> {
    public interface Listener {
        void onOpen(NotificationItem item);
    }

    private final Listener listener;
    private final List<NotificationItem> items = new ArrayList<>();

    public NotificationAdapter(Listener listener) {
        this.listener = listener;
    }

    public void setItems(List<NotificationItem> newItems) {
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    @NonNull @Override public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false));
    }

    @Override public void onBindViewHolder(@NonNull Holder holder, int position) {
        NotificationItem item = items.get(position);
        holder.title.setText(item.title);
        holder.title.setTypeface(null, item.read ? Typeface.NORMAL : Typeface.BOLD);
        holder.message.setText(item.createdAt.isEmpty() ? item.message : item.message + "\n" + item.createdAt);
        holder.itemView.setAlpha(item.read ? 0.6f : 1f);
        holder.itemView.setOnClickListener(v -> listener.onOpen(item));
    }

    @Override public int getItemCount() { return items.size(); }

    static final class Holder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView message;

        Holder(View view) {
            super(view);
            title = view.findViewById(android.R.id.text1);
            message = view.findViewById(android.R.id.text2);
        }
    }
}
