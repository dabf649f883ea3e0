/*
 * A mutable message record kept by LocalStorage. It has a fixed id plus chat, author, creation
 * time, payload, status, external id and read status.
 */
package com.sellerio.sdk.storage;

import org.joda.time.DateTime;

public interface MessageData {
    String getId();

    String getChatId();
    void setChatId(String value);

    String getAuthorId();
    void setAuthorId(String value);

    DateTime getCreationTime();
    void setCreationTime(DateTime value);

    String getData();
    void setData(String value);

    String getStatus();
    void setStatus(String value);

    String getExternalId();
    void setExternalId(String value);

    String getReadStatus();
    void setReadStatus(String value);
}
