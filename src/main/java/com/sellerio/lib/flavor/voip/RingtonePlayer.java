/*
 * Plays looping ringtones for three call phases, one at a time. play builds, prepares and caches a
 * SoundPlayer per RingtoneType on first use, pauses and rewinds the previously current player, and
 * starts the requested one. stop pauses the current player and forgets it. Each SoundPlayer wraps
 * one MediaPlayer with a fixed source and stream type, and sets the system AudioManager mode to
 * ringtone or in-call each time playback actually starts.
 */
package com.sellerio.lib.flavor.voip;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;

import com.sellerio.sdk.utils.Preconditions;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class RingtonePlayer {

    public enum RingtoneType {
        INCOMING_CALL,
        OUTGOING_INIT,
        OUTGOING_CALL,
    }

    private final Context context;
    /**
     * One player per type, kept for reuse across play and stop calls.
     */
    private final Map<RingtoneType, SoundPlayer> players = new HashMap<RingtoneType, SoundPlayer>();

    private SoundPlayer currentPlayer;

    public RingtonePlayer(Context context) {
        this.context = Preconditions.checkNotNull(context);
    }

    public void play(RingtoneType type) {
        SoundPlayer player = players.get(type);

        // A failure to create or prepare is printed, and play returns without touching the current
        // player. Nothing is cached, so the next play of that type retries from scratch.
        if (player == null) {
            try {
                player = createPlayer(type);
                player.prepare();
                players.put(type, player);
            } catch (Exception ex) {
                ex.printStackTrace();
                return;
            }
        }

        // For the same player, start does nothing if it is already playing; otherwise it resumes
        // from position 0, because pause rewinds.
        if (currentPlayer == player) {
            currentPlayer.start();
        } else {
            // Pausing also seeks to 0, so switching back to an earlier sound restarts it from the
            // beginning.
            if (currentPlayer != null) {
                currentPlayer.pause();
            }

            currentPlayer = player;
            currentPlayer.start();
        }
    }

    private SoundPlayer createPlayer(RingtoneType type) throws Exception {
        SoundPlayer player;
        switch (type) {
            case INCOMING_CALL:
                // INCOMING_CALL uses the device's default ringtone on the ring stream; both
                // outgoing types use bundled assets on the voice-call stream.
                Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                if (uri == null) {
                    throw new Exception("cannot get default ringtone uri");
                }

                player = new SoundPlayer(context);
                player.setSource(uri);
                player.setStreamType(SoundPlayer.StreamType.RING);
                break;
            case OUTGOING_INIT: {
                // A missing asset throws IOException here, which play catches and prints.
                AssetFileDescriptor fd = context.getAssets().openFd("call_init.mp3");
                player = new SoundPlayer(context);
                player.setSource(fd);
                player.setStreamType(SoundPlayer.StreamType.VOICE);
                break;
            }
            case OUTGOING_CALL: {
                AssetFileDescriptor fd = context.getAssets().openFd("call_ring.mp3");
                player = new SoundPlayer(context);
                player.setSource(fd);
                player.setStreamType(SoundPlayer.StreamType.VOICE);
                break;
            }
            default:
                throw new IllegalArgumentException("unsupported ringtone type: " + type);
        }

        return player;
    }

    public void stop() {
        if (currentPlayer != null) {
            currentPlayer.pause();
            currentPlayer = null;
        }
    }

    private static class SoundPlayer {
        private final Context context;
        private final MediaPlayer player;

        /**
         * Null until setStreamType is first called, so the first call always applies the requested
         * type to the MediaPlayer.
         */
        private SoundPlayer.StreamType streamType;

        private enum StreamType {
            RING, VOICE
        }

        private SoundPlayer(Context context) {
            this.context = Preconditions.checkNotNull(context);
            this.player = new MediaPlayer();
            // Looping makes every ringtone repeat until pause is called.
            this.player.setLooping(true);
        }

        public void setSource(Uri uri) throws IOException {
            try {
                // On failure the MediaPlayer is released before the exception is rethrown. The
                // caller then drops this SoundPlayer, so it is never used after release.
                player.setDataSource(context, uri);
            } catch (IOException | RuntimeException e) {
                player.release();
                throw e;
            }
        }

        public void setSource(AssetFileDescriptor fd) throws IOException {
            try {
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } catch (IOException | RuntimeException e) {
                player.release();
                throw e;
            } finally {
                // The asset descriptor is closed in every case, including after a failed
                // setDataSource.
                fd.close();
            }
        }

        public void setStreamType(StreamType type) {
            if (streamType != type) {
                streamType = type;
                int audioStream = toAudioStream(type);
                // MediaPlayer takes the stream type before prepare, which is why createPlayer sets
                // it before play calls prepare.
                player.setAudioStreamType(audioStream);
            }
        }

        public void prepare() throws IOException {
            try {
                player.prepare();
            } catch (IOException | RuntimeException e) {
                player.release();
                throw e;
            }
        }

        private static int toAudioStream(SoundPlayer.StreamType type) {
            int stream;
            switch (type) {
                case RING:
                    stream = AudioManager.STREAM_RING;
                    break;
                case VOICE:
                    stream = AudioManager.STREAM_VOICE_CALL;
                    break;
                default:
                    throw new IllegalArgumentException("unknown stream type");
            }
            return stream;
        }

        public void start() {
            if (!player.isPlaying()) {
                // Audio mode is changed only when playback actually starts, so calling start on a
                // player that is already playing leaves the mode alone.
                configureAudio();
                player.start();
            }
        }

        private void configureAudio() {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (streamType == StreamType.VOICE) {
                // VOICE tones play in in-call mode with the speakerphone off; every other type
                // sets ringtone mode.
                am.setMode(AudioManager.MODE_IN_CALL);
                am.setSpeakerphoneOn(false);
            } else {
                am.setMode(AudioManager.MODE_RINGTONE);
            }
        }

        public void pause() {
            if (player.isPlaying()) {
                player.pause();
                // Rewinding here makes the next start play from the beginning.
                player.seekTo(0);
            }
        }
    }
}
