/*
 * Ties a chat row's message to its display item and its hidden state. getMessage prefers a copy in
 * MessageBuffer with the same id, and getItem rebuilds the item whenever that message object
 * changes, flagging it from shouldShowUnread. A swipe change and a Source change both go through
 * onChanged, which re-flags the current item and then notifies listeners. The Source callback is
 * registered only while at least one listener is attached, so addListener and removeListener calls
 * must be paired.
 */
package com.sellerio.lib.activity.chat.item;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.sellerio.lib.activity.chat.MessageBuffer;
import com.sellerio.lib.activity.chat.audio.AudioSource;
import com.sellerio.lib.activity.chat.audio.source.CachedUriSource;
import com.sellerio.lib.activity.chat.audio.source.UriSource;
import com.sellerio.lib.core.ContactTransferRequest;
import com.sellerio.lib.core.CoreManager;
import com.sellerio.lib.data.model.Message;
import com.sellerio.lib.message2.DocumentAttachment;
import com.sellerio.lib.message2.FileAttachment;
import com.sellerio.lib.message2.MediaAttachment;
import com.sellerio.lib.message2.PhotoAttachment;
import com.sellerio.lib.message2.ResultVisitor;
import com.sellerio.lib.message2.TextPayload;
import com.sellerio.lib.util.AesStreams;
import com.sellerio.lib.util.ListenerSet;

import static com.sellerio.sdk.utils.Preconditions.checkNotNull;

/**
 * One row of the chat list: its message (a newer copy from the buffer wins over the source), the
 * content item built from the message's payload, and whether its content is hidden. While the
 * chat's hide-messages mode is active (Source.isActive) every row is hidden unless the user swiped
 * it to show (suppressed).
 */
public class UnreadTracker {
    public interface Listener {
        void onChanged();
    }

    public interface Source {
        boolean isActive();

        void register(Callback callback);

        void unregister(Callback callback);
    }

    public interface Callback {
        void onSourceChanged();
    }

    private final Source source;
    private final MessageBuffer buffer;
    private final MessageSource messageSource;
    private final ListenerSet<Listener> listeners = new ListenerSet<>();
    private boolean suppressed = false;
    private ChatItem item;
    /**
     * The message the item was built from, compared by reference so any replacement in the buffer
     * forces a rebuild.
     */
    private Message itemMessage;

    public UnreadTracker(Source source, MessageBuffer buffer, MessageSource messageSource) {
        this.source = checkNotNull(source);
        this.buffer = checkNotNull(buffer);
        this.messageSource = checkNotNull(messageSource);
    }

    /**
     * Restores a row after recreation: the snapshot serves as the message source, and its swipe
     * state is set directly, as no listener can be attached yet.
     */
    public UnreadTracker(Source source, MessageBuffer buffer, Snapshot snapshot) {
        this(source, buffer, (MessageSource) snapshot);
        this.suppressed = snapshot.suppressed;
    }

    public long getMessageId() {
        return messageSource.getMessageId();
    }

    /**
     * Reads the buffer on every call, so a newer copy put there takes over from the original
     * source without a new tracker.
     */
    public Message getMessage() {
        Message override = buffer.get(getMessageId());
        return override != null ? override : messageSource.getMessage();
    }

    public ChatItem getItem() {
        Message message = getMessage();
        // Reference check: when the buffer gains an edited copy of message 42, getMessage returns
        // a new object and the item is rebuilt from its payload; an equal but distinct object also
        // causes a rebuild.
        if (item == null || itemMessage != message) {
            itemMessage = message;
            item = message.getContent().accept(new ItemFactory(message));
            // A new item starts unactivated, so the current hidden state is applied before it is
            // handed out.
            item.setActivated(shouldShowUnread());
        }
        return item;
    }

    /**
     * Captures the current message, buffer copy included, so a restore brings back what was shown.
     */
    public Snapshot getSnapshot() {
        return new Snapshot(getMessage(), suppressed);
    }

    /**
     * Rows can be swiped (shown or hidden) only while the hide-messages mode is active.
     */
    public boolean isPending() {
        return source.isActive();
    }

    /**
     * Whether the content is hidden now.
     */
    public boolean shouldShowUnread() {
        return source.isActive() && !suppressed;
    }

    public boolean isSuppressed() {
        return suppressed;
    }

    /**
     * Equal values are ignored, so listeners hear only real changes.
     */
    public void setSuppressed(boolean suppressed) {
        if (this.suppressed != suppressed) {
            this.suppressed = suppressed;
            onChanged();
        }
    }

    /**
     * The source is registered on the first listener only; adding two listeners registers once.
     */
    public void addListener(Listener listener) {
        if (listeners.size() == 0) {
            source.register(sourceCallback);
        }
        listeners.add(listener);
    }

    /**
     * Once no listener remains the source callback is unregistered, ending updates until
     * addListener is called again.
     */
    public void removeListener(Listener listener) {
        listeners.remove(listener);
        if (listeners.size() == 0) {
            source.unregister(sourceCallback);
        }
    }

    /**
     * The item is re-flagged before listeners run, so one that redraws reads the new state; an
     * item not yet built gets the state when getItem builds it.
     */
    private void onChanged() {
        if (item != null) {
            item.setActivated(shouldShowUnread());
        }
        listeners.dispatch(new ListenerSet.ListenerAction<Listener>() {
            @Override
            public void perform(Listener listener) {
                listener.onChanged();
            }
        });
    }

    /**
     * One callback object is used for both register and unregister, so the source can match it on
     * removal.
     */
    private final Callback sourceCallback = new Callback() {
        @Override
        public void onSourceChanged() {
            onChanged();
        }
    };

    /**
     * Made per getItem rebuild with the row's message, which visitVoice needs to tell own messages
     * from received ones.
     */
    private class ItemFactory extends ResultVisitor<ChatItem> {
        private final Message message;

        ItemFactory(Message message) {
            this.message = message;
        }

        @Override
        protected ChatItem visitOther(com.sellerio.lib.message2.Message payload) {
            return new EmptyItem();
        }

        @Override
        public ChatItem visitText(TextPayload text) {
            return new TextItem(text.getText());
        }

        @Override
        public ChatItem visitPicture(MediaAttachment picture) {
            return new DataItem<>(picture);
        }

        @Override
        public ChatItem visitVideo(PhotoAttachment video) {
            return new ActionItem(video);
        }

        @Override
        public ChatItem visitFile(FileAttachment file) {
            return new FileItem(file);
        }

        @Override
        public ChatItem visitVoice(DocumentAttachment voice) {
            CoreManager core = CoreManager.getInstance();
            AudioSource audioSource;
            AttachmentDownloader downloader = null;
            // An own message with a local file plays from that file; anything else goes through
            // the download cache, with a missing url replaced by Uri.EMPTY.
            if (voice.localUrl != null && message.isOwn()) {
                audioSource = new UriSource(core.getContext(), voice.localUrl);
            } else {
                Uri url = voice.url != null ? voice.url : Uri.EMPTY;
                audioSource = new CachedUriSource(url);
                ContactTransferRequest request = core.getDownloadCache().createRequest(url);
                if (voice.encryptionKey != null) {
                    try {
                        request.setKey(AesStreams.keyFromHex(voice.encryptionKey));
                    } catch (Exception e) {
                        // A malformed key leaves the download without one; playing it then fails.
                        e.printStackTrace();
                    }
                }
                // The expected size goes on the request; only this branch makes a downloader, so a
                // local own voice message gets none.
                request.setSize(voice.getEffectiveFileSize());
                downloader = new com.sellerio.lib.activity.chat.item.FileAttachment(request);
            }
            return new AudioItem(audioSource, new ItemKey(UnreadTracker.this), downloader, null);
        }
    }

    /**
     * A row's message and swipe state, kept over recreation.
     */
    public static class Snapshot implements Parcelable, MessageSource {
        private final Message message;
        private final boolean suppressed;

        public Snapshot(Message message, boolean suppressed) {
            this.message = checkNotNull(message);
            this.suppressed = suppressed;
        }

        @Override
        public long getMessageId() {
            return message.id;
        }

        @Override
        public Message getMessage() {
            return message;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(message, flags);
            // The message goes first and the flag second as an int, the order createFromParcel
            // reads them back.
            dest.writeInt(suppressed ? 1 : 0);
        }

        public static final Creator<Snapshot> CREATOR = new Creator<Snapshot>() {
            @Override
            public Snapshot createFromParcel(Parcel in) {
                // Uses Message's class loader so the parcelled message resolves to the app's
                // class.
                Message message = in.readParcelable(Message.class.getClassLoader());
                return new Snapshot(message, in.readInt() != 0);
            }

            @Override
            public Snapshot[] newArray(int size) {
                return new Snapshot[size];
            }
        };
    }
}
