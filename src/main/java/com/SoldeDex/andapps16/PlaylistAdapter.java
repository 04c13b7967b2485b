/*
 * Binds a Playlist to RecyclerView rows built from a layout the caller chooses. Each row shows the
 * item's text, in bold when it is the playlist's current index. It also shows a details line made
 * from the parsed date and the duration, and the cache state label for the item's uri. The owner
 * can swap the list or the cache at any time, and every row is then redrawn. Taps and context menu
 * requests go back through the two listener interfaces as adapter positions, so the owner works
 * with playlist indices rather than views.
 */
package com.SoldeDex.andapps16;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * The rows of a playlist: title, date and length, and the episode's download or play status.
 * The current track is shown in bold.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * The position comes from getAdapterPosition, which is RecyclerView.NO_POSITION, -1, while a
     * row is not bound, so an implementer has to reject negative values.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /** Fills the context menu of a row. */
    public interface OnContextMenuCreator {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnContextMenuCreator menuCreator;
    private final int rowLayoutResId;
    /**
     * Null gives zero rows, and getItem then returns null.
     */
    private Playlist playlist;
    /**
     * Null leaves every status label empty.
     */
    private AudioCacheControl cache;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnContextMenuCreator menuCreator,
                           Playlist playlist, AudioCacheControl cache, int rowLayoutResId) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
        this.cache = cache;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public void setCache(AudioCacheControl cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    /** The item of the row, null for no row. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; the parent is still
        // passed so the row layout's params apply.
        return new ViewHolder(LayoutInflater.from(context).inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final AudioItem item = getItem(position);
        holder.title.setText(item.toString());
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        final Date date = DateParser.parse(item.date);
        // An unreadable date leaves details empty, so the duration then appears alone without the
        // " · " separator; with both present the line is date, separator, duration.
        String details = date != null ? DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR) : "";
        if (item.duration > 0) {
            details += (details.isEmpty() ? "" : " · ") + TimeFormatter.formatSeconds(item.duration);
        }
        holder.date.setText(details);
        holder.status.setText(cache != null ? cache.getState(item.uri).getLabel(context) : "");
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView date;
        final TextView status;

        ViewHolder(View row) {
            super(row);
            title = row.findViewById(R.id.title_text);
            date = row.findViewById(R.id.date_text);
            status = row.findViewById(R.id.status_text);
            // Listeners are attached once per holder. Reading getAdapterPosition when the event
            // fires keeps the index right after the holder has been rebound to another row.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onItemClick(getAdapterPosition());
                }
            });
            row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                    menuCreator.onCreateContextMenu(menu, getAdapterPosition());
                }
            });
        }
    }
}
