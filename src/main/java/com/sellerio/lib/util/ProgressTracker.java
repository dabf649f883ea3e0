package com.sellerio.lib.util;

import com.sellerio.lib.data.model.Progress;

import java.util.ArrayList;
import java.util.List;

/**
 * Combines the progress of weighted steps into one Progress. The overall ratio is the weighted
 * mean of the steps' ratios; position and total add up the byte counts of the steps that know
 * their total (0 when none does: the chat rows read the total and show 0 as unknown). Every
 * change is reported to the listener.
 */
public class ProgressTracker {

    public interface Listener {
        void onUpdate(Progress progress);
    }

    private final Listener listener;
    private final List<Step> steps = new ArrayList<>();

    public ProgressTracker(Listener listener) {
        this.listener = listener;
    }

    public Step createStep(String name, float weight) {
        return createStep(name, weight, -1);
    }

    public Step createStep(String name, float weight, long total) {
        Step step = new Step(name, weight, total);
        synchronized (steps) {
            steps.add(step);
        }
        return step;
    }

    public Progress getProgress() {
        float weights = 0, done = 0;
        long position = 0, total = 0;
        synchronized (steps) {
            for (Step step : steps) {
                weights += step.weight;
                done += step.weight * step.ratio;
                if (step.total >= 0) {
                    total += step.total;
                    position += Math.min(step.position, step.total);
                }
            }
        }
        float ratio = weights > 0 ? Math.max(0f, Math.min(1f, done / weights)) : 0f;
        return new Progress(position, total, ratio);
    }

    private void changed() {
        if (listener != null) {
            listener.onUpdate(getProgress());
        }
    }

    public class Step {
        private final String name;
        private final float weight;
        private long total;
        private long position;
        private float ratio;

        private Step(String name, float weight, long total) {
            this.name = name;
            this.weight = weight;
            this.total = total;
        }

        public void setTotal(long total) {
            this.total = total;
            setPosition(position);
        }

        public void setPosition(long position) {
            this.position = position;
            this.ratio = total > 0 ? Math.min(1f, (float) position / total) : 0f;
            changed();
        }

        /** Sets the step's done part directly, from 0 to 1. */
        public void setProgress(float progress) {
            this.ratio = Math.max(0f, Math.min(1f, progress));
            if (total >= 0) {
                this.position = (long) (total * ratio);
            }
            changed();
        }
    }
}
