/*
 * Records voice messages while the user holds the audio button. The touch listener checks the
 * microphone permission and passes events to TouchGestureTracker, which turns them into start,
 * drag-distance and end callbacks. The gesture listener creates the recording panel and
 * AudioRecorder on first use, starts recording, cancels on a long drag and finishes or drops on
 * release. The recorder listener then starts the panel indicator, hands the finished file to the
 * input panel's listener, or reports an error. panel, recorder and recordStartTime are shared by
 * all these callbacks.
 */
package com.sellerio.lib.activity.chat.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.media.MediaRecorder;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.sellerio.lib.R;
import com.sellerio.lib.activity.chat.audio.AudioRecorder;
import com.sellerio.lib.activity.chat.audio.TempAudioFile;
import com.sellerio.lib.core.ActivityNavigator;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.util.DensityUtils;
import com.sellerio.sdk.utils.Preconditions;

public class AudioRecordController {
    /**
     * Created on the first gesture and reused afterwards; null until then, which the pause and
     * resume methods check.
     */
    private RecordingPanel panel;
    private AudioRecorder recorder;
    private final TouchGestureTracker gestureTracker;
    /**
     * Wall-clock time of the last gesture start, used on release to tell a real recording from a
     * short tap.
     */
    private long recordStartTime;

    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            boolean consumed;
            final Context context = ((ViewGroup) inputPanel.getView())
                    .getContext();
            // Without the record-audio permission, the touch is consumed and its press reported
            // through onRecordClick, so no gesture starts. With the permission, false is returned and the
            // button still gets the event.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(context, "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
                gestureTracker.onTouchEvent(event);
                consumed = false;
            } else {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    inputPanel.getListener().onRecordClick();
                }
                consumed = true;
            }
            return consumed;
        };

    };

    /**
     * Panel and recorder are built lazily on the first start and kept for later gestures.
     */
    private final TouchGestureTracker.GestureListener gestureListener = new TouchGestureTracker.GestureListener() {

        @Override
        public void onGestureStart() {
            if (panel == null) {
                ViewGroup view = (ViewGroup) inputPanel.getView();
                Context context = view.getContext();
                panel = RecordingPanel.create(context, view);
                view.addView(panel.getView());
            }
            if (recorder == null) {
                TempAudioFile tempFile = new TempAudioFile(".m4a");
                recorder = new AudioRecorder(tempFile);
                // 128 * 1000 gives 128000 bit/s and 16 * 1000 gives a 16000 Hz sampling rate.
                recorder.setBitRate(128 * 1000);
                recorder.setSamplingRate(16 * 1000);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                recorder.addListener(recorderListener);
                // create is the same call resumeRecording makes after pauseRecording has released
                // the recorder.
                recorder.create();
            }
            // Reset to fully opaque because a previous drag may have faded the hint.
            panel.setHintAlpha(1f);
            panel.show();
            recorder.startRecording();
            // Taken after startRecording; a release 300 ms later gives a duration below 500 and
            // the recording is discarded.
            recordStartTime = System.currentTimeMillis();
        }

        @Override
        public void onGestureEnd() {
            // An UP must follow a gesture start, since only onGestureStart creates both; otherwise
            // these checks fail.
            Preconditions.checkState(recorder != null);
            Preconditions.checkState(panel != null);
            // If a long drag or a cancel already hid the panel, the release does nothing, so a
            // discarded recording is not finished.
            if (panel.isRecording()) {
                panel.hide();
                long duration = System.currentTimeMillis() - recordStartTime;
                // Holds of at least 500 ms are finished and later delivered through onRecorded;
                // shorter ones are dropped.
                if (duration >= 500) {
                    recorder.finishRecording();
                } else {
                    recorder.discard();
                }
            }
        }

        @Override
        public void onGestureDrag(float dp) {
            // Drags after the panel is hidden are ignored, so the discard and toast happen once
            // per gesture.
            if (panel != null && panel.isRecording()) {
                // Below 100 dp the hint fades linearly, e.g. a 40 dp drag gives alpha 1 - 0.4 =
                // 0.6; at 100 dp or more, including the MAX_VALUE sent on cancel, the recording is
                // dropped.
                if (dp < 100) {
                    float alpha = 1 - Math.min(dp / 100, 1);
                    panel.setHintAlpha(alpha);
                } else {
                    Preconditions.checkState(recorder != null);
                    panel.hide();
                    recorder.discard();
                    final Context context = CoreManager.getInstance()
                            .getContext();
                    ActivityNavigator.showToast(context, R.string.sf__audio_recording_canceled);
                }
            }
        }

    };

    private final AudioRecorder.Listener recorderListener = new AudioRecorder.Listener() {

        @Override
        public void onStarted() {
            // If the gesture already ended before the recorder reported its start, the indicator
            // is not started.
            if (panel != null && panel.isRecording()) {
                panel.startIndicator();
            }
        }

        @Override
        public void onRecorded(Uri absoluteUri) {
            // Hands the finished file to the input panel's listener as picked media.
            inputPanel.getListener().onMediaPicked(absoluteUri);
        }

        @Override
        public void onError() {
            // The panel is hidden and the error toast shown only while the panel still counts as
            // recording.
            if (panel != null && panel.isRecording()) {
                panel.hide();
                final Context context = CoreManager.getInstance()
                        .getContext();
                ActivityNavigator.showToast(context, R.string.sf__audio_recording_error);
            }
        }

    };
    private final MessageInputPanel inputPanel;

    /**
     * Wires button, tracker and gesture listener; nothing for recording is created until the first
     * press.
     */
    public AudioRecordController(View button, MessageInputPanel panel) {
        inputPanel = Preconditions.checkNotNull(panel);
        button.setOnTouchListener(touchListener);
        gestureTracker = new TouchGestureTracker();
        gestureTracker.setListener(gestureListener);
    }

    /**
     * Frees the recorder but keeps the object, so resumeRecording can create it again.
     */
    public void pauseRecording() {
        if (recorder != null) {
            recorder.release();
        }
    }

    public void resumeRecording() {
        if (recorder != null) {
            recorder.create();
        }
    }

    /**
     * Event tracker that reports to listener about started or ended touch
     * gestures and about drag distance from the start point.
     *
     */
    private static class TouchGestureTracker {

        /**
         * Position of the last DOWN; null until the first one, so MOVE events before it are
         * ignored.
         */
        private PointF startPoint;
        private GestureListener listener;

        /**
         * Sets listener that receives events.
         */
        public void setListener(GestureListener listener) {
            this.listener = listener;
        }

        /**
         * Handles motion events from containing view.
         */
        public void onTouchEvent(MotionEvent event) {
            final int action = event.getAction();
            // Only DOWN, UP, CANCEL and MOVE are handled. A MOVE before any DOWN is ignored.
            if (action == MotionEvent.ACTION_DOWN) {
                this.startPoint = new PointF(event.getX(), event.getY());
                if (listener != null) {
                    listener.onGestureStart();
                }
            } else if (action == MotionEvent.ACTION_UP) {
                if (listener != null) {
                    listener.onGestureEnd();
                }
            } else if (action == MotionEvent.ACTION_CANCEL) {
                // An aborted touch sends nothing: it drops the recording as a long drag does.
                if (listener != null) {
                    listener.onGestureDrag(Float.MAX_VALUE);
                }
            } else if (action == MotionEvent.ACTION_MOVE) {
                if (startPoint != null) {
                    // Straight-line distance from the start in pixels, converted to dp: dx 60 and
                    // dy 80 give 100 px before conversion.
                    final float dx = event.getX() - startPoint.x;
                    final float dy = event.getY() - startPoint.y;

                    final float drag = DensityUtils
                            .toDp((float) Math.sqrt(dx * dx + dy * dy));

                    if (listener != null) {
                        listener.onGestureDrag(drag);
                    }
                }
            }
        }

        /**
         * Listener of {@link TouchGestureTracker} that reports about start or
         * end of a gesture and about drag distance in dp.
         */
        public static interface GestureListener {

            void onGestureStart();

            void onGestureDrag(float dp);

            void onGestureEnd();

        }

    }

}
