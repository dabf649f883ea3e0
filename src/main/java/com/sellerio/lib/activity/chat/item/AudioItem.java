/*
 * Chat item for a voice message that shares the app-wide AudioPlayer with other items; it owns the
 * clip when the player's tag equals its key. It merges player state, download state and progress
 * into its own State and values, and forwards events to one listener. Playback goes through
 * seekTo, which either seeks and resumes the owned clip or hands source and key to player.play.
 * setAutoPlay starts a download when needed and plays once the download is complete.
 */
package com.sellerio.lib.activity.chat.item;

import com.sellerio.lib.activity.chat.audio.AudioPlayer;
import com.sellerio.lib.activity.chat.audio.AudioSource;
import com.sellerio.lib.activity.chat.audio.PlaybackInfo;
import com.sellerio.lib.core.CoreManager;

import static com.sellerio.sdk.utils.Preconditions.checkNotNull;
import static com.sellerio.sdk.utils.Preconditions.checkState;

public class AudioItem extends ChatItem {
    public static class Listener {
        public void onChanged() {
        }

        public void onStateChanged() {
        }
    }

    /**
     * Ownership is compared with equals, so distinct but equal keys match, for example ItemKeys
     * with the same message id.
     */
    private final Object key;
    private final AudioPlayer player;
    private final AudioSource source;
    private AttachmentDownloader downloader;
    private ProgressSource progress;
    /**
     * This is only set when a downloader exists.
     */
    private boolean autoPlay = false;

    public AudioItem(final AudioSource source, final Object key, final AttachmentDownloader downloader, final ProgressSource progress) {
        this.source = checkNotNull(source);
        this.key = checkNotNull(key);
        this.downloader = downloader;
        this.progress = progress;
        player = CoreManager.getInstance().getAudioPlayer();
    }


    @Override
    public <T> T accept(ItemVisitor<T> visitor) {
        return visitor.visitAudio(this);
    }

    @Override
    public boolean isEnabled() {
        return false;
    }


    private Listener listener;

    /**
     * Only one listener is allowed. The inner listeners are attached only while it is set, so
     * their callbacks can use it without a null check.
     */
    public void addListener(final Listener listener) {
        checkState(this.listener == null);

        this.listener = checkNotNull(listener);
        attachListeners();
    }

    public void removeListener(final Listener listener) {
        checkState(this.listener == listener);

        this.listener = null;
        detachListeners();
    }

    private void attachListeners() {
        player.addListener(playerListener);
        if (progress != null) {
            progress.addListener(progressListener);
        }
        if (downloader != null) {
            downloader.addListener(downloadListener);
        }
    }

    private void detachListeners() {
        player.removeListener(playerListener);
        if (progress != null) {
            progress.removeListener(progressListener);
        }
        if (downloader != null) {
            downloader.removeListener(downloadListener);
        }
    }

    /**
     * The shared player reports every clip, not only this item's. State changes are always
     * forwarded, and onChanged also fires when a clip starts from null or stops to null, because
     * then the owner may change.
     */
    private final AudioPlayer.Listener playerListener = new AudioPlayer.Listener() {
        @Override
        public void onStateChanged(final AudioPlayer.State previousState, final AudioPlayer.State newState, final PlaybackInfo info) {

            listener.onStateChanged();

            if (newState == null || previousState == null) {
                listener.onChanged();
            }
        }

        @Override
        public void onBufferUpdated() {
            // Buffer updates count only when this item owns the clip.
            if (key.equals(player.getTag())) {
                listener.onChanged();
            }
        }
    };

    private final ProgressSource.ProgressListener2 progressListener = new ProgressSource.ProgressListener2() {
        @Override
        public void onProgressChanged() {
            listener.onChanged();
        }
    };

    private final AttachmentDownloader.Listener downloadListener = new AttachmentDownloader.Listener() {
        @Override
        public void onChanged() {
            listener.onChanged();
        }

        @Override
        public void onStateChanged() {
            listener.onStateChanged();

            // An auto-play request that waited for the download now plays from the start.
            boolean downloadComplete = downloader.getState() == AttachmentDownloader.DownloadState.DOWNLOAD_COMPLETE;
            if (downloadComplete && autoPlay) {
                seekTo(0);
            }
        }
    };

    // *** Accessor Methods ***

    public int getDurationSeconds() {
        // Milliseconds are rounded up to whole seconds, so 4200 ms gives 5. The result is 0 when
        // the clip is not owned or its length is unknown.
        if (key.equals(player.getTag())) {
            int duration = player.getDuration();
            if (duration > 0) {
                return (int) Math.ceil(duration / 1000.0f);
            }
        }
        return 0;
    }

    /**
     * For the owned clip this is the player's buffering fraction. Otherwise it is downloader
     * progress, then the ProgressSource, else 0.
     */
    public float getProgress() {
        if (key.equals(player.getTag())) {
            float value = player.getBuffered();
            if (value >= 0) {
                return value;
            }
        }

        float value = 0;
        if (downloader != null) {
            value =  downloader.getProgress();
        } else if (progress != null) {
            value = progress.getProgress();
        }
        return value;
    }

    /**
     * For the owned clip this is the playback position fraction from player.getProgress. Values of
     * 0 or below, such as -1 while no source is set, become 0.
     */
    public float getBuffered() {
        if (key.equals(player.getTag())) {
            final float buffered = player.getProgress();
            if (buffered > 0.0) {
                return buffered;
            }
        }
        return 0.0f;
    }


    public enum State {
        NOT_DOWNLOADED,
        PLAYING,
        PAUSED
    }

    /**
     * Owned: PREPARING and PLAYING map to PLAYING, any other player state to PAUSED. Not owned: no
     * downloader or DOWNLOAD_COMPLETE gives PAUSED, DOWNLOADING gives PLAYING, and anything else,
     * including a null state, gives NOT_DOWNLOADED.
     */
    public State getState() {
        if (key.equals(player.getTag())) {
            final AudioPlayer.State state = player.getState();
            if (state == AudioPlayer.State.PLAYING || state == AudioPlayer.State.PREPARING) {
                return State.PLAYING;
            } else {
                return State.PAUSED;
            }
        } else {
            if (downloader == null) {
                return State.PAUSED;
            } else {
                AttachmentDownloader.DownloadState downloadState = downloader.getState();
                if (downloadState == AttachmentDownloader.DownloadState.DOWNLOAD_COMPLETE) {
                    return State.PAUSED;
                } else if (downloadState == AttachmentDownloader.DownloadState.DOWNLOADING) {
                    return State.PLAYING;
                } else {
                    return State.NOT_DOWNLOADED;
                }
            }
        }
    }

    /**
     * Without a downloader the clip counts as ready and plays at once when autoPlay is true.
     * NOT_DOWNLOADED starts the download and DOWNLOADING waits; in both cases downloadListener
     * plays on completion.
     */
    public void setAutoPlay(boolean autoPlay) {
        boolean downloadComplete = true;
        if (downloader != null) {
            this.autoPlay = autoPlay;
            AttachmentDownloader.DownloadState state = downloader.getState();
            if (state == AttachmentDownloader.DownloadState.NOT_DOWNLOADED) {
                downloader.start();
                downloadComplete = false;
            } else {
                downloadComplete = (state == AttachmentDownloader.DownloadState.DOWNLOAD_COMPLETE);
            }
        }

        if (downloadComplete && autoPlay) {
            seekTo(0);
        }
    }


    public void onProgress(float progress) {
    }

    public void onBuffered(final float value) {
    }

    /**
     * Ignored unless this item owns the player. AudioPlayer.seekTo stores the fraction if the clip
     * is not yet prepared.
     */
    public void seekPosition(final float position) {
        if (key.equals(player.getTag())) {
            player.seekTo(position);
        }
    }

    // ****   Player  ****

    public void seekTo(final float position) {
        // For the owned clip, a seek only happens for a move larger than 0.01: 0.50 to 0.505 is
        // skipped. resume() then requires the player to be PAUSED.
        boolean playing = key.equals(player.getTag());
        if (playing) {
            final float current = player.getProgress();
            final float delta = Math.abs(current - position);
            if (delta > 0.01f) {
                player.seekTo(position);
            }
            player.resume();
        } else {
            try {
                player.play(source, key, position);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * For the owned clip this pauses, which requires PREPARING or PLAYING. Otherwise it only
     * cancels a running download and never starts playback.
     */
    public void togglePlay() {
        final boolean playing = key.equals(player.getTag());
        if (playing) {
            player.pause();
        } else {
            if (downloader != null) {
                if (downloader.getState() == AttachmentDownloader.DownloadState.DOWNLOADING) {
                    downloader.cancel();
                }
            }
        }
    }
}
