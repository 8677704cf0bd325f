/*
 * Binds a Playlist to the rows of a podcast screen. Each row shows an item's title, its
 * publication date formatted for the device, its description and a cache-state label looked up by
 * the item's uri. Swapping the playlist or the cache store rebinds every row. Taps and
 * context-menu requests go to the two listeners with the row's current adapter position, which the
 * screen maps back through getItem.
 */
package com.mivorio.dev628627.app685498;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * The episode list of a podcast screen: one row per playlist item with its title, date,
 * description and the cache or play state the CacheStore holds for its uri. A tap and a long press
 * are handed to the screen with the row's index.
 */
public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.ViewHolder> {

    public interface EpisodeClickListener {
        void onEpisodeClick(int position);
    }

    public interface ContextMenuListener {
        /** Adds the row's actions: the group id is the action code, the item id the row. */
        void onCreateEpisodeContextMenu(ContextMenu menu, int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView titleText;
        final TextView dateText;
        final TextView descriptionText;
        final TextView statusText;

        ViewHolder(View view) {
            super(view);
            titleText = (TextView) view.findViewById(R.id.title_text);
            dateText = (TextView) view.findViewById(R.id.date_text);
            descriptionText = (TextView) view.findViewById(R.id.description_text);
            statusText = (TextView) view.findViewById(R.id.status_text);
        }
    }

    private final Context context;
    private final EpisodeClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * This layout must hold TextViews with the ids title_text, date_text, description_text and
     * status_text, which ViewHolder looks up once per row.
     */
    private final int rowLayout;
    private Playlist playlist;
    private CacheStore cacheStore;

    public EpisodeAdapter(Context context, EpisodeClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, CacheStore cacheStore, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cacheStore = cacheStore;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, since the new list may differ at any position.
        notifyDataSetChanged();
    }

    /** null while the cache service is unbound: the rows then show no state. */
    public void setCacheStore(CacheStore cacheStore) {
        this.cacheStore = cacheStore;
        notifyDataSetChanged();
    }

    /** The item of row position, or null. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // With no playlist yet, the list is empty rather than failing.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
        // The listeners are attached once per holder and ask for the position when the event
        // happens, so a recycled holder reports the row it shows now rather than the one it was
        // created for.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onEpisodeClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateEpisodeContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.titleText.setText(item.title);
        // A date that DateParser can't read leaves the date field empty; a readable one is shown
        // with abbreviated names in the device's date style.
        Date date = DateParser.parse(item.date);
        holder.dateText.setText(date != null ? DateUtils.formatDateTime(context, date.getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : "");
        holder.descriptionText.setText(item.description);
        // The states NONE, READY and STOPPED, and a missing cache store, all leave the status
        // empty.
        holder.statusText.setText(cacheStore != null ? cacheStore.getType(item.uri).getLabel(context) : "");
    }
}
