package com.sellerio.sdk.client;

import a.d_2;

import android.net.Uri;

import com.sellerio.sdk.client.message.AudioContent;
import com.sellerio.sdk.client.message.Content;
import com.sellerio.sdk.client.message.Message;
import com.sellerio.sdk.client.message.TextContent;

import java.util.Collection;

/**
 * Each ...Async method pairs with a blocking method that has the same name and parameters. Its d_2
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

    d_2<Collection<Chat>> getChatsAsync();
    d_2<Collection<Message>> getLastMessagesAsync( Collection<String> chatIds );

    Chat getChatById( String chatId );
    Collection<Message> getChatMessages( String chatId, String startMessageId, int count );
    Collection<User> getChatMembers( String chatId );

    d_2<Chat> getChatByIdAsync( String chatId );
    d_2<Collection<Message>> getChatMessagesAsync( String chatId, String startMessageId, int count );
    d_2<Collection<User>> getChatMembersAsync( String chatId );

    void markMessagesAsRead( Collection<String> messageIds ) throws Exception;
    d_2<Void> markMessagesAsReadAsync( Collection<String> messageIds );

    /**
     * createMessage takes the Content built here, and sendMessage takes the Message that
     * createMessage returns.
     */
    TextContent createTextContent( String text );
    AudioContent createAudioContent( Uri uri );
    Message createMessage( String chatId, Content content );
    d_2<Message> createMessageAsync( String chatId, Content content );
    void sendMessage( Message message ) throws Exception;
    d_2<Void> sendMessageAsync( Message message );

    Uri getMessageContentDownloadUri( Message message, Uri recipient ) throws Exception;
    d_2<Uri> getMessageContentDownloadUriAsync( Message message, Uri recipient );

    void login( String login, String password ) throws Exception;
    d_2<Void> loginAsync( String login, String password );
    void logout() throws Exception;
    d_2<Void> logoutAsync();

    void activate();
    void deactivate();
}
