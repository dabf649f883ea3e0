package com.sellerio.lib.activity.chat.audio;

import android.media.MediaRecorder;
import android.net.Uri;

import com.sellerio.lib.util.ListenerSet;

import java.io.File;

import static com.sellerio.sdk.utils.Preconditions.checkNotNull;
import static com.sellerio.sdk.utils.Preconditions.checkState;

public class AudioRecorder {

    public interface Listener {
        void onStarted();

        void onRecorded(final Uri uri);

        void onError();
    }

    private final ListenerSet<Listener> listeners = new ListenerSet<>();

    public AudioRecorder(final FileFactory fileFactory) {
        this.fileFactory = checkNotNull(fileFactory);
    }

    public void addListener(final Listener listener) {
        listeners.add(listener);
    }

    /**
     * Changes made by these setters only take effect at the next startRecording, because tryStart
     * applies them.
     */
    public void setOutputFormat(final int outputFormat) {
        this.outputFormat = outputFormat;
    }

    public void setAudioEncoder(final int audioEncoder) {
        this.audioEncoder = audioEncoder;
    }

    public void setBitRate(final int bitRate) {
        this.bitRate = bitRate;
    }

    public void setSamplingRate(final int samplingRate) {
        this.samplingRate = samplingRate;
    }


    private MediaRecorder recorder;
    private File outputFile;

    private int audioSource = MediaRecorder.AudioSource.MIC;
    private int audioEncoder = MediaRecorder.AudioEncoder.AAC;
    private int outputFormat = MediaRecorder.OutputFormat.THREE_GPP;

    /**
     * The defaults are 256000 bits per second and 16000 Hz.
     */
    private int bitRate = 256000;
    private int samplingRate = 16000;

    private FileFactory fileFactory;

    /**
     * A second call without release() fails the state check.
     */
    public void create() {
        checkState(recorder == null);

        recorder = new MediaRecorder();
        recorder.setOnErrorListener(errorListener);
    }

    public void release() {
        checkState(recorder != null);
        recorder.setOnErrorListener(null);
        recorder.release();
        recorder = null;
    }

    /**
     * Attempts are counted from 1, so at most two tries run before onError is dispatched.
     */
    public void startRecording() {
        checkState(recorder != null);
        tryStart(1);
    }

    /**
     * reset() returns the recorder to idle for each attempt. The setters follow MediaRecorder's
     * required order: source before output format, format before encoder, and output file before
     * prepare.
     */
    private void tryStart(int attempt) {
        checkState(recorder != null);
        try {
            recorder.reset();

            recorder.setAudioSource(audioSource);
            recorder.setOutputFormat(outputFormat);
            recorder.setAudioEncoder(audioEncoder);
            recorder.setAudioEncodingBitRate(bitRate);
            recorder.setAudioSamplingRate(samplingRate);
            recorder.setAudioChannels(1);

            outputFile = fileFactory.createFile();
            recorder.setOutputFile(outputFile.getPath());

            recorder.prepare();
            recorder.start();
        } catch (Exception ex) {
            ex.printStackTrace();
            if (outputFile != null) {
                outputFile.delete();
                outputFile = null;
            }
            recorder.reset();

            // Retry once before reporting an error
            if (attempt < 2) {
                tryStart(attempt+1);
            } else {
                listeners.dispatch(new ListenerSet.ListenerAction<Listener>() {
                    @Override
                    public void perform(Listener listener) {
                        listener.onError();
                    }
                });
            }
            return;
        }

        // onStarted is reached only when prepare and start both succeeded.
        listeners.dispatch(new ListenerSet.ListenerAction<Listener>() {
            @Override
            public void perform(final Listener listener) {
                listener.onStarted();
            }
        });
    }

    /**
     * Listeners get onRecorded with the URI, or onError when nothing was recording or stopping
     * failed.
     */
    public void finishRecording() {
        checkState(recorder != null);

        final Uri uri = stopAndGetUri();
        listeners.dispatch(new ListenerSet.ListenerAction<Listener>() {
            @Override
            public void perform(Listener listener) {
                if (uri != null) {
                    listener.onRecorded(uri);
                } else {
                    listener.onError();
                }
            }
        });
    }

    /**
     * Returns null when no file is in progress. A stop exception is swallowed and also yields
     * null, and outputFile is cleared either way, so a second finish gives null.
     */
    private Uri stopAndGetUri() {
        Uri uri = null;
        if (recorder != null && outputFile != null) {
            try {
                recorder.stop();
                recorder.reset();
                uri = Uri.parse("file://" + outputFile.getPath());
            } catch (Exception ignored) {
            } finally {
                outputFile = null;
            }
        }

        return uri;
    }

    /**
     * Does nothing when no recording is in progress, and unlike finishRecording it notifies no
     * one.
     */
    public void discard() {
        if (recorder != null && outputFile != null) {
            recorder.reset();
            outputFile.delete();
            outputFile = null;
        }
    }


    private final MediaRecorder.OnErrorListener errorListener = new MediaRecorder.OnErrorListener() {
        @Override
        public void onError(final MediaRecorder mr, int what, int extra) {
            // The reporting recorder is reset whether or not it is the current one.
            mr.reset();

            // Only the recorder this object currently holds reports onError.
            if (recorder == mr) {
                listeners.dispatch(new ListenerSet.ListenerAction<Listener>() {
                    @Override
                    public void perform(Listener listener) {
                        listener.onError();
                    }
                });
            }
        }
    };
}
