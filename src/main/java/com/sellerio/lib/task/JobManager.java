/*
 * Runs at most one job at a time per queue id, and keeps jobs in JobRepository so they survive a
 * restart. addJob and addContact store a job, then startJob loads the first stored job of an idle
 * queue into a JobRunner. When a runner finishes, runnerListener deletes the job's row and starts
 * the queue's next job. The runners map, locked on itself, is the only record of which queues are
 * busy. Events from the bus resume every stored queue or stop every runner.
 */
package com.sellerio.lib.task;

import com.sellerio.eventbus.EventBus;
import com.sellerio.eventbus.Subscribe;
import com.sellerio.lib.R;
import com.sellerio.lib.core.ChatManager;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.data.model.ChatMember;
import com.sellerio.lib.model.ConversationSnapshot;
import com.sellerio.lib.model.JobsStartEvent;
import com.sellerio.lib.model.JobsStopEvent;
import com.sellerio.lib.network.NetworkMonitor;
import com.sellerio.lib.network.NetworkMonitorImpl;
import com.sellerio.lib.util.MainThread;
import com.sellerio.lib.util.NamedThreadFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class JobManager {

  private final JobRepository repository;
  private final NetworkMonitor connectivity;
  private final Map<String, JobRunner> runners = new HashMap<>();
  private final ThreadFactory threadFactory = new NamedThreadFactory("job-manager-");
  /**
   * Three worker threads are shared by all runners of all queues.
   */
  private final ExecutorService executor = Executors.newFixedThreadPool(3, threadFactory);

  public JobManager(CoreManager coreManager, EventBus eventBus, ChatManager chatManager) {
    this.repository = new JobRepository(coreManager);
    this.connectivity = new NetworkMonitorImpl(chatManager, eventBus);
    eventBus.register(this);
  }

  public boolean isAvailable(String queueId) {
    synchronized (runners) {
      // Available means only that no runner is registered for the queue; stored jobs waiting in it
      // are not counted.
      return !runners.containsKey(queueId);
    }
  }

  public int countJobs(String queueId, Class<? extends Job> clazz) {
    return repository.countJobs(queueId, clazz);
  }

  public void addJob(String queueId, Job job) {
    MainThread.assertNotMainThread();
    // The job is stored first and startJob loads from the repository, so a busy queue keeps the
    // new job waiting behind the running one.
    repository.enqueue(queueId, job);
    startJob(queueId, null);
  }

  public JobRunner createRunner(Job job) {
    return new JobRunner(job, connectivity, executor);
  }

  private void startJob(String queueId, Job job) {
    MainThread.assertNotMainThread();
    synchronized (runners) {
      if (!runners.containsKey(queueId)) {
        if (job == null) {
          // With no job given, the queue's first stored job is loaded; an empty queue gets no
          // runner.
          job = repository.load(queueId);
        }

        if (job != null) {
          // The queue id is tagged on the job so onFinished can tell which map entry to remove.
          job.put(R.id.sf__tag_queue_id, queueId);
          JobRunner runner = createRunner(job);
          runner.setListener(runnerListener);
          runners.put(queueId, runner);
          runner.start();
        }
      }
    }
  }

  private final JobRunner.RunnerListener runnerListener = new JobRunner.RunnerListener() {

    @Override
    public void onFinished(JobRunner runner) {
      Job job = runner.getJob();
      // The finished job's row is deleted so it is never loaded again.
      repository.cancel(job);

      synchronized (runners) {
        String key = (String) job.getNonNull(R.id.sf__tag_queue_id);
        runners.remove(key);
        // Starting the next job while still holding the lock keeps another thread from registering
        // a runner for this queue in between.
        startJob(key, null);
      }
    }
  };

  public void addContact(String queueId, String contactId) {
    MainThread.assertNotMainThread();
    repository.enqueueAddContact(queueId, contactId);
    // enqueueAddContact has already deleted the running request's row for this contact, so
    // stopping that job and restarting the queue runs the new request instead.
    cancelMatching(queueId, AddContactJob.contactMatcher(contactId));
    startJob(queueId, null);
  }

  private void cancelMatching(String queueId, JobFilter filter) {
    synchronized (runners) {
      JobRunner runner = runners.get(queueId);
      if (runner != null) {
        Job job = runner.getJob();
        if ((filter == null || filter.matches(job))) {
          // stop returns false when the runner had already stopped; in that case it is left for
          // its own finishing path.
          if (runner.stop()) {
            runners.remove(queueId);
            startJob(queueId, null);
          }
        }
      }
    }
  }

  @Subscribe
  public void onEvent(JobsStartEvent event) {
    // loadAll gives one job per queue, and startJob skips queues that already have a runner.
    for (Map.Entry<String, Job> entry : repository.loadAll().entrySet()) {
      startJob(entry.getKey(), entry.getValue());
    }
  }

  @Subscribe
  public void onEvent(JobsStopEvent event) {
    synchronized (runners) {
      for (JobRunner runner : runners.values()) {
        // Runners stopped here never reach onFinished, so their rows stay stored and the next
        // JobsStartEvent picks them up again.
        runner.stop();
      }

      runners.clear();
    }
  }

  @Subscribe
  public void onEvent(ConversationSnapshot models) {
    for (ChatMember chatMember: models.getPending()) {
      String queueId = JobKeys.chatMemberKey(chatMember.id);
      // Only the stored rows are removed; a runner already active for that queue keeps running.
      repository.deleteJobsByQueue(queueId);
    }
  }
}
