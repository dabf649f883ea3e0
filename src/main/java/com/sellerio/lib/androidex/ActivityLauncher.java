package com.sellerio.lib.androidex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import bolts.Continuation;
import bolts.Task;

import com.sellerio.lib.core.ActivityNavigator;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.util.MainThread;
import com.sellerio.lib.util.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static com.sellerio.sdk.utils.Preconditions.checkNotNull;

/**
* A launcher is required in order to capture the various cases where an activity
* should be launched. Generally this is used to ensure that certain conditions
* are met before it is safe to start an activity.
* <p>
* Use this in the following manner:
* <pre>
* new XActivityLauncher(activity, stuff).start();
* </pre>
* Requirements that are not yet satisfied are prepared before the intent is
* completed and the activity is started.
*/
public abstract class ActivityLauncher<TParent extends ActivityLauncher> {

    public static abstract class LaunchRequirement {
        /**
         * By default a requirement counts as satisfied, so prepare is skipped and only apply runs.
         */
        protected boolean isSatisfied() {
            return true;
        }

        protected void prepare() {
        }

        protected abstract void apply(Intent intent);
    }

    public static class LaunchRequirements {
        private final ArrayList<LaunchRequirement> requirements = new ArrayList<>();

        protected LaunchRequirements() {
        }

        public LaunchRequirements add(LaunchRequirement req) {
            requirements.add(req);
            return this;
        }

        private List<LaunchRequirement> getRequirements() {
            return requirements;
        }
    }

    private final Intent intent;
    private final Context context;

    protected ActivityLauncher(Context context, Class<? extends Activity> type) {
        this.context = checkNotNull(context);
        this.intent = new Intent(context, type);
    }

    @SuppressWarnings("unchecked")
    protected TParent self() {
        return (TParent) this;
    }

    public TParent withNewTask() {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return self();
    }

    public TParent withUniqueAction() {
        // Gives each intent a distinct action so Intent.filterEquals treats it as new. Two calls
        // within the same millisecond get the same action.
        String time = String.valueOf(System.currentTimeMillis());
        intent.setAction(time);
        return self();
    }

    private List<LaunchRequirement> collectRequirements() {
        LaunchRequirements reqs = new LaunchRequirements();
        addRequirements(reqs);
        return reqs.getRequirements();
    }

    /**
     * Get the intent blockingly. Unsatisfied requirements are prepared on the
     * calling thread, which must then be a background thread.
     * @return
     * @throws IllegalStateException
     */
    public Intent getIntent() throws IllegalStateException {
        List<LaunchRequirement> reqs = collectRequirements();

        // must throw exception if called on main thread when req not bound
        for (LaunchRequirement req : reqs) {
            if (!req.isSatisfied()) {
                // Only an unsatisfied requirement triggers the background-thread check. When every
                // requirement is satisfied, this may run on the main thread.
                MainThread.assertNotMainThread();
                req.prepare();
            }
            // Applied in the order addRequirements added them, each right after its own prepare.
            req.apply(intent);
        }

        return intent;
    }

    /**
     * Returns a task for the intent for launching the activity. Requirements
     * that are not yet satisfied are prepared through the core executor.
     */
    private Task<Intent> resolveRequirements() {
        final List<LaunchRequirement> reqs = collectRequirements();
        List<LaunchRequirement> unresolved = null;

        // Satisfied requirements are applied at once on the calling thread, ahead of any
        // unsatisfied one. Apply order can therefore differ from getIntent.
        for (LaunchRequirement req : reqs) {
            if (req.isSatisfied()) {
                req.apply(intent);
            } else {
                if (unresolved == null) {
                    unresolved = new ArrayList<>();
                }
                unresolved.add(req);
            }
        }

        final Task<Intent> result;
        if (unresolved != null) {
            final List<LaunchRequirement> reqs0 = unresolved;
            // Unsatisfied requirements are prepared and applied in list order on the core
            // executor.
            result = Tasks.runCallableOnMain(CoreManager.getInstance().getExecutor(),
                    new Callable<Intent>() {

                @Override
                public Intent call() throws Exception {
                    for (LaunchRequirement req : reqs0) {
                        req.prepare();
                        req.apply(intent);
                    }
                    return intent;
                }
            });
        } else {
            // With nothing to prepare, the intent is ready at once.
            result = Task.forResult(intent);
        }

        return result;
    }

    public void start() {
        launch(null);
    }

    public void startForResult(int requestCode) {
        launch(requestCode);
    }

    private void launch(final Integer requestCode) {
        resolveRequirements().continueWith(new Continuation<Intent, Void>() {
            @Override
            public Void then(Task<Intent> task) throws Exception {
                // A failed prepare shows an error instead of launching. A cancelled task launches
                // nothing.
                if (task.isFaulted()) {
                    ActivityNavigator.showError(context);
                    task.getError().printStackTrace();
                } else if (!task.isCancelled()) {
                    Intent intent = task.getResult();
                    if (requestCode != null) {
                        if (!(context instanceof Activity)) {
                            // Thrown inside the continuation, so it ends up in the continuation's
                            // task rather than reaching the caller of startForResult.
                            throw new IllegalStateException("only an activity can " +
                                    "launch activity for result");
                        }
                        ((Activity) context).startActivityForResult(intent, requestCode);
                    } else {
                        context.startActivity(intent);
                    }
                }
                return null;
            }
        });
    }

    /**
     * Called again on every launch and every getIntent. The same Intent is reused, so later calls
     * apply onto whatever earlier calls already set.
     */
    protected abstract void addRequirements(LaunchRequirements reqs);
}
