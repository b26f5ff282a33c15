/*
 * Binds AudioItem rows for the special music list, showing either a download thumbnail or a
 * playback icon for each row. For a downloaded row, the selected item's icon comes from
 * SpecialMusic.getStateDrawable, using PlaybackManager's shared playing flag. The icon is computed
 * only on bind, so a change in playing state shows only after the row is rebound.
 */
package music;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.List;

import app.support.IconResources;
import app.support.LayoutIds;
import app.support.ViewIds;
import model.AudioItem;
import selvitia.com.swarajkriyaapp.kriyaplayer.SpecialMusic;

/**
 * Rows of SpecialMusic. A downloaded row shows playingIcon (the playing or paused state when it is
 * the selected row, a play icon otherwise); any other row shows thumbIcon, the download
 * affordance.
 */
public class MusicAdapter extends RecyclerView.Adapter<MusicAdapter.ViewHolder> {
    private final Context context;
    private final List<AudioItem> items;

    public MusicAdapter(Context context, List<AudioItem> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Caches the four row views once per inflated row.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumbIcon;
        final ImageView playingIcon;
        final ProgressBar downloadProgress;
        final TextView trackName;

        ViewHolder(View view) {
            super(view);
            thumbIcon = view.findViewById(ViewIds.thumbIcon);
            playingIcon = view.findViewById(ViewIds.playingIcon);
            downloadProgress = view.findViewById(ViewIds.downloadProgress);
            trackName = view.findViewById(ViewIds.trackName);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(LayoutIds.itemSpecialMusic, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = items.get(position);
        holder.trackName.setText(item.getName());
        // Reset on every bind, because a recycled row keeps the progress visibility of the row it
        // showed before.
        holder.downloadProgress.setVisibility(View.GONE);
        // The activity only changes the row views after a download, so the file decides as well.
        File mp3 = new File(context.getFilesDir(), "/SwarajSelvitiaFilesN/" + item.getName() + ".mp3");
        // A "down" status from load time or a file written since marks the row as downloaded.
        if ("down".equals(item.getStatus()) || mp3.exists()) {
            holder.thumbIcon.setVisibility(View.INVISIBLE);
            holder.playingIcon.setVisibility(View.VISIBLE);
            if (item.isSelected()) {
                // Passes 1 when PlaybackManager reports playing and 2 otherwise. isPlaying is the
                // manager's own flag and is not read from the ExoPlayer.
                holder.playingIcon.setImageDrawable(SpecialMusic.getStateDrawable(context, PlaybackManager.getInstance().isPlaying() ? 1 : 2));
            } else {
                // A downloaded row that is not selected always shows the plain play icon, whatever
                // is playing.
                holder.playingIcon.setImageResource(IconResources.play);
            }
        } else {
            holder.thumbIcon.setVisibility(View.VISIBLE);
            holder.playingIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
