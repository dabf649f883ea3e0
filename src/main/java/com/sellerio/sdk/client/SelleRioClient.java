/*
 * Public client contract for chats, messages and the user session. Callers log in, then read
 * chats, members and messages. To send, they build content with createTextContent or
 * createAudioContent, wrap it with createMessage for a chat id and pass the resulting Message to
 * sendMessage. isLoggedIn, isActive, isLoginActive and isLogoutActive are the state queries, next
 * to activate and deactivate.
 */
package com.sellerio.sdk.client;

import bolts.Task;

import android.net.Uri;

import com.sellerio.sdk.client.message.AudioContent;
import com.sellerio.sdk.client.message.Content;
import com.sellerio.sdk.client.message.Message;
import com.sellerio.sdk.client.message.TextContent;

import java.util.Collection;

/**
 * Each ...Async method pairs with a blocking method that has the same name and parameters. Its Task
 * type argument is that method's result type, and Void where the method returns void.
 */
public interface SelleRioClient {
    boolean isLoginActive();
    boolean isLoggedIn();
    boolean isActive();
    boolean isLogoutActive();

    String getCurrentUserId();

    Collection<Chat> getChats();
    Collection<Message> getLastMessages( Collection<String> chatIds );
    Progress getMessagePrepareProgress( String content );

    Task<Collection<Chat>> getChatsAsync();
    Task<Collection<Message>> getLastMessagesAsync( Collection<String> chatIds );

    Chat getChatById( String chatId );
    /**
     * startMessageId and count select a slice of one chat's messages; the interface fixes no
     * ordering and no bound on count.
     */
    Collection<Message> getChatMessages( String chatId, String startMessageId, int count );
    Collection<User> getChatMembers( String chatId );

    Task<Chat> getChatByIdAsync( String chatId );
    Task<Collection<Message>> getChatMessagesAsync( String chatId, String startMessageId, int count );
    Task<Collection<User>> getChatMembersAsync( String chatId );

    /**
     * The blocking methods that declare throws Exception are markMessagesAsRead, sendMessage,
     * getMessageContentDownloadUri, login and logout; the other blocking methods declare no
     * checked exceptions.
     */
    void markMessagesAsRead( Collection<String> messageIds ) throws Exception;
    Task<Void> markMessagesAsReadAsync( Collection<String> messageIds );

    TextContent createTextContent( String text );
    AudioContent createAudioContent( Uri uri );
    Message createMessage( String chatId, Content content );
    Task<Message> createMessageAsync( String chatId, Content content );
    void sendMessage( Message message ) throws Exception;
    Task<Void> sendMessageAsync( Message message );

    /**
     * Takes a recipient Uri alongside the message and returns a Uri for downloading its content.
     */
    Uri getMessageContentDownloadUri( Message message, Uri recipient ) throws Exception;
    Task<Uri> getMessageContentDownloadUriAsync( Message message, Uri recipient );

    void login( String login, String password ) throws Exception;
    Task<Void> loginAsync( String login, String password );
    void logout() throws Exception;
    Task<Void> logoutAsync();

    void activate();
    void deactivate();
}
