/*
 * Binds AudioItem rows into a RecyclerView. For each row it shows either the download controls or
 * the pause button, decided by the item's status or by the mp3 file on disk. The constructor keeps
 * the given list without copying it, so the owner's later changes to that list show only after a
 * notify call.
 */
package audio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.List;

import app.support.LayoutIds;
import app.support.ViewIds;
import model.AudioItem;

/**
 * Rows of SpecialAudiosDataNew. A downloaded row shows pauseButton (the idle state); any other row
 * shows downloadLayout, the download affordance.
 */
public class AudioAdapter extends RecyclerView.Adapter<AudioAdapter.ViewHolder> {
    private final Context context;
    private final List<AudioItem> items;

    public AudioAdapter(Context context, List<AudioItem> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Looks up the five row views once per inflated row, so binding does not repeat findViewById.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView pauseButton;
        final ImageView playButton;
        final RelativeLayout downloadLayout;
        final ProgressBar downloadProgress;
        final TextView trackName;

        ViewHolder(View view) {
            super(view);
            pauseButton = view.findViewById(ViewIds.pauseButton);
            playButton = view.findViewById(ViewIds.playButton);
            downloadLayout = view.findViewById(ViewIds.downloadLayout);
            downloadProgress = view.findViewById(ViewIds.downloadProgress);
            trackName = view.findViewById(ViewIds.trackName);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false gives the row the parent's layout params but
        // leaves attaching the row to RecyclerView.
        return new ViewHolder(LayoutInflater.from(context).inflate(LayoutIds.itemSpecialAudio, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = items.get(position);
        holder.trackName.setText(item.getName());
        // Recycled rows keep their earlier visibility, so progress and play are hidden on every
        // bind before the download state decides the rest.
        holder.downloadProgress.setVisibility(View.GONE);
        holder.playButton.setVisibility(View.GONE);
        // The activity only changes the row views after a download, so the file decides as well.
        File mp3 = new File(context.getFilesDir(), "/SwarajSelvitiaFilesN/" + item.getName() + ".mp3");
        // Either signal counts: a "down" status from load time, or an mp3 written since.
        // INVISIBLE, unlike GONE, keeps the download layout's space in the row.
        if ("down".equals(item.getStatus()) || mp3.exists()) {
            holder.downloadLayout.setVisibility(View.INVISIBLE);
            holder.pauseButton.setVisibility(View.VISIBLE);
        } else {
            holder.downloadLayout.setVisibility(View.VISIBLE);
            holder.pauseButton.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
