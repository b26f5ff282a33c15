/*
 * Holds one process-wide player, playlist, index and playing flag behind a lazily created
 * instance. Callers set every field, and nothing here reads the player, so the flag and index
 * match the player only while callers keep them in step.
 */
package music;

import androidx.media3.exoplayer.ExoPlayer;

import java.util.List;

import model.AudioItem;

/**
 * Shared playback state, so that SpecialMusic and FullScreenPlayer drive the same player and
 * playlist.
 */
public class PlaybackManager {
    private static PlaybackManager instance;

    /**
     * Null until setPlayer is called; getPlayer returns whatever was last set.
     */
    private ExoPlayer player;
    private List<AudioItem> playlist;
    private int currentIndex;
    private boolean playing;
    private long currentPosition;

    public static PlaybackManager getInstance() {
        if (instance == null) {
            instance = new PlaybackManager();
        }
        return instance;
    }

    public ExoPlayer getPlayer() {
        return player;
    }

    public void setPlayer(ExoPlayer player) {
        this.player = player;
    }

    public List<AudioItem> getPlaylist() {
        return playlist;
    }

    /**
     * Returns the same list as getPlaylist.
     */
    public List<AudioItem> getTracks() {
        return playlist;
    }

    public void setPlaylist(List<AudioItem> playlist) {
        this.playlist = playlist;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public void setCurrentPosition(long currentPosition) {
        this.currentPosition = currentPosition;
    }
}
