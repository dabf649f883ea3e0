/*
 * Stores jobs as rows through the core's JobLoader and rebuilds them. The visitor turns each
 * storable job into a row with a type string and a data payload, which is decimal text for ids or
 * Gson JSON for structured parameters. rowToJob maps the same type strings back. Every stored or
 * restored job is tagged with its row id so cancel can delete that row later. A row that fails to
 * restore is deleted, and the next row of the same queue is tried.
 */
package com.sellerio.lib.task;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.sellerio.lib.R;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.data.model.JobLoader;
import com.sellerio.sdk.utils.Preconditions;

import org.joda.time.DateTime;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class JobRepository {

  private final CoreManager core;
  private final Gson gson;
  private final JobVisitor<com.sellerio.lib.data.model.Job> visitor =
      new JobVisitor<com.sellerio.lib.data.model.Job>() {

        @Override public com.sellerio.lib.data.model.Job visit(AddContactJob job) {
          com.sellerio.lib.data.model.Job row = new com.sellerio.lib.data.model.Job();
          // data holds the raw contact id, and the add_contact case of rowToJob passes it straight
          // back.
          row.type = "add_contact";
          row.data = job.getContactId();
          return row;
        }

        @Override public com.sellerio.lib.data.model.Job visit(SendMessagesTask job) {
          com.sellerio.lib.data.model.Job row = new com.sellerio.lib.data.model.Job();
          row.type = "send_message";
          // The message id is stored as decimal text and parsed back with Long.valueOf.
          row.data = "" + job.getMessageId();
          return row;
        }

        @Override public com.sellerio.lib.data.model.Job visit(DeleteMessagesTask job) {
          com.sellerio.lib.data.model.Job row = new com.sellerio.lib.data.model.Job();
          // The params are stored as JSON under send_message_read and rebuilt with gson.fromJson
          // into DeleteMessagesTask.Params.
          DeleteMessagesTask.Params params = job.toParams();
          row.type = "send_message_read";
          row.data = gson.toJson(params);
          return row;
        }

        @Override public com.sellerio.lib.data.model.Job visit(ChatRequestTask job) {
          long memberId = job.getMemberId();
          // The row is built by visiting the task's account. The member id is passed along so
          // rowToJob can rebuild the task as ChatRequestTask(credentials, memberId).
          UnreadableVisitor unreadableVisitor = new UnreadableVisitor(memberId);
          return job.getAccount().visit(unreadableVisitor);
        }

        @Override public com.sellerio.lib.data.model.Job visit(MessageDeliveryTask job) {
          com.sellerio.lib.data.model.Job row = new com.sellerio.lib.data.model.Job();
          row.type = "send_user_messages";
          // The member id is stored as decimal text and read back with Long.valueOf into a
          // MessageDeliveryTask.
          row.data = "" + job.getMemberId();
          return row;
        }

        @Override public com.sellerio.lib.data.model.Job visit(RunActionTask job) {
          // The remaining four task types cannot be stored; enqueue on them throws
          // UnsupportedOperationException before any row is written.
          throw new UnsupportedOperationException();
        }

        @Override public com.sellerio.lib.data.model.Job visit(SyncCompanyInfoTask job) {
          throw new UnsupportedOperationException();
        }

        @Override public com.sellerio.lib.data.model.Job visit(ServerCallTask job) {
          throw new UnsupportedOperationException();
        }

        @Override public com.sellerio.lib.data.model.Job visit(UserProfileSyncTask job) {
          throw new UnsupportedOperationException();
        }

      };

  /**
   * Gson shape of a send_unreadable row. The SerializedName values fix the JSON keys, so renaming
   * the fields still reads old rows.
   */
  private static class UnreadablePayload {
    @SerializedName("packetId")
    public String packetId;
    @SerializedName("sessionId")
    public String sessionId;
    @SerializedName("memberId")
    public long memberId;
  }

  private class UnreadableVisitor implements UnreadableJobVisitor<com.sellerio.lib.data.model.Job> {

    private final long memberId;

    public UnreadableVisitor(long memberId) {
      this.memberId = memberId;
    }

    @Override public com.sellerio.lib.data.model.Job visit(ClientCredentials model) {
      return toRow(model);
    }

    public com.sellerio.lib.data.model.Job toRow(ClientCredentials model) {
      UnreadablePayload payload = new UnreadablePayload();
      // The packet id is stored as packetId and the key id as sessionId; rowToJob reverses
      // this.
      payload.packetId = model.getPacketId();
      payload.sessionId = model.getKeyId();
      payload.memberId = memberId;

      com.sellerio.lib.data.model.Job row = new com.sellerio.lib.data.model.Job();
      row.type = "send_unreadable";
      row.data = gson.toJson(payload);
      return row;
    }
  }
  public JobRepository(CoreManager core) {
    this.core = Preconditions.checkNotNull(core);
    this.gson = new Gson();
  }

  public int countJobs(final String queueId, final Class<? extends Job> clazz) {
    String type = typeNameFor(clazz);
    return core.getJobLoader().countByQueueAndType(queueId, type);
  }

  private String typeNameFor(Class<? extends Job> clazz) {
    // Only MessageDeliveryTask can be counted; any other class throws IllegalArgumentException.
    if (clazz.equals(MessageDeliveryTask.class)) {
      return "send_user_messages";
    }

    throw new IllegalArgumentException("unsupported job class");
  }

  public void enqueue(String queueId, Job job) {
    // accept picks the visitor method by job type; an unsupported type throws here, before
    // anything is inserted.
    com.sellerio.lib.data.model.Job row = job.accept(visitor);
    row.queueId = queueId;
    row.creationTime = DateTime.now();

    JobLoader loader = core.getJobLoader();
    loader.insert(row);
    // The row id read after the insert is tagged on the job so cancel can delete exactly this row
    // later.
    job.put(R.id.sf__tag_job_id, row.id);
  }

  public void cancel(Job job) {
    Long id = (Long) job.get(R.id.sf__tag_job_id);
    // A job with no id tag deletes nothing.
    if (id != null) {
      JobLoader loader = core.getJobLoader();
      loader.deleteById(id);
    }
  }

  public void enqueueAddContact(String queueId, String contactId) {
    JobLoader loader = core.getJobLoader();
    // Replaces a stored request for the same contact.
    loader.deleteByQueueDataAndType(queueId, "add_contact", contactId);
    enqueue(queueId, new AddContactJob(contactId));
  }

  public int deleteJobsByQueue(String queueId) {
    JobLoader loader = core.getJobLoader();
    return loader.deleteByQueueId(queueId);
  }

  public Map<String, Job> loadAll() {
    JobLoader loader = core.getJobLoader();
    List<com.sellerio.lib.data.model.Job> rows = loader.listAll();
    // When a queue has several rows, a later row overwrites the earlier one in the map, so listAll
    // order decides which job is kept.
    Map<String, Job> result = new HashMap<>(rows.size());
    Job job;
    for (com.sellerio.lib.data.model.Job row : rows) {
      try {
        job = restoreJob(row);
      } catch (Exception e) {
        e.printStackTrace();
        // The broken row is removed, and the queue falls back to its first restorable row through
        // load; the result may be null if no row is left.
        loader.deleteById(row.id);
        job = load(row.queueId);
      }

      if (job != null) {
        result.put(row.queueId, job);
      }
    }

    return result;
  }

  public Job load(String queueId) {
    JobLoader loader = core.getJobLoader();
    com.sellerio.lib.data.model.Job row = loader.findFirstByQueueId(queueId);
    // Each failing row is deleted before the next first row is fetched, so the loop ends once a
    // row restores or the queue is empty. For rows A (broken) and B (valid), A is deleted and B is
    // returned.
    while (true) {
      try {
        return row != null ? restoreJob(row) : null;
      } catch (Exception e) {
        e.printStackTrace();
        loader.deleteById(row.id);
        row = loader.findFirstByQueueId(queueId);
      }
    }
  }

  private Job rowToJob(com.sellerio.lib.data.model.Job row) throws Exception {
    switch (row.type) {
      case "send_message": {
        // Data that is not a number makes Long.valueOf throw, and load and loadAll then treat the
        // row as broken.
        Long messageId = Long.valueOf(row.data);
        return new SendMessagesTask(messageId);
      }
      case "send_user_messages": {
        long memberId = Long.valueOf(row.data);
        return new MessageDeliveryTask(memberId);
      }
      case "send_message_read": {
        DeleteMessagesTask.Params params = gson.fromJson(row.data,
            DeleteMessagesTask.Params.class);
        return new DeleteMessagesTask(params);
      }
      case "add_contact": {
        return new AddContactJob(row.data);
      }
      case "send_unreadable": {
        UnreadablePayload payload = gson.fromJson(row.data, UnreadablePayload.class);
        ClientCredentials credentials = new ClientCredentials(payload.packetId, payload.sessionId);
        return new ChatRequestTask(credentials, payload.memberId);
      }
      default: {
        // Unknown types throw, so load or loadAll deletes their rows.
        throw new Exception("unsupported job type " + row.type);
      }
    }
  }

  private Job restoreJob(com.sellerio.lib.data.model.Job row) throws Exception {
    Job job = rowToJob(row);
    // The tag lets cancel delete this row once the restored job finishes.
    job.put(R.id.sf__tag_job_id, row.id);
    return job;
  }
}
