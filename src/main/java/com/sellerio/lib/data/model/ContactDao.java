/*
 * Stores contacts through the Repository base on the contact table. It also keeps a second content
 * path, the contacts' users, which the all-contacts loader queries. The status text separates the
 * rows: addAllNormal and replaceAllNormal deal only with the status normal, while addContact takes
 * any status.
 */
package com.sellerio.lib.data.model;

import static com.sellerio.sdk.utils.Preconditions.checkNotNull;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;

import com.sellerio.lib.data.base.Repository;
import com.sellerio.lib.data.base.TableContentPath;
import com.sellerio.lib.util.Converter;
import com.sellerio.sdk.utils.CollectionUtils;

import java.util.Collection;

public class ContactDao extends Repository {
    
    private final TableContentPath uris;
    
    public ContactDao(Context context, TableContentPath table, TableContentPath uris) {
        super(context, Contact.TABLE, table);
        this.uris = checkNotNull(uris);
    }

    @Override
    protected Contact fromCursor(Cursor cursor) { return parseContact(cursor); }

    protected Contact parseContact(Cursor cursor) { return Contact.fromCursor(cursor); }

    /**
     * Queries the user path, not the contact table, with User.columns as the projection, so the
     * loader yields user rows.
     */
    public CursorLoader createAllLoader() {
        Context context = getContext();
        Uri uri = uris.getContentUri();
        return new CursorLoader(context, uri, User.columns, null, null, null);
    }

    public Contact findByJid(String jid) {
        return (Contact) super.findByColumn("jid", jid);
    }

    public void deleteByJid(String jid) {
        // Deletes through the content resolver on the table URI, matching jid exactly.
        Uri uri = getTable().getContentUri();
        getResolver().delete(uri, "jid = ?", new String[] { jid });
    }

    /**
     * Both jid and status must be non-null.
     */
    public void addContact(String jid, String status) {
        Contact contact = new Contact();
        contact.jid = checkNotNull(jid);
        contact.status = checkNotNull(status);
        super.insert(contact);
    }

    public void addAllNormal(Collection<String> jids) {
        insertAll(CollectionUtils.map(jids, new Converter<String, Contact>() {
            public Contact convert(String jid) {
                Contact contact = new Contact();
                contact.jid = jid;
                contact.status = "normal";
                return contact;
            }
        }));
    }

    /**
     * Deletes every row with status normal, then inserts the given jids as normal; contacts with
     * any other status are kept. For example, rows a normal and b blocked plus jids [c] leave b
     * blocked and c normal.
     */
    public void replaceAllNormal(Collection<String> jids) {
        Uri uri = getTable().getContentUri();
        String[] args = new String[] { "normal" };
        getResolver().delete(uri, "status = ?", args);
        addAllNormal(jids);
    }

    /**
     * The contacts table's path. The contact list's cursor watches it, so it reloads on a change
     * to the contacts and, below it, to the contacts' users.
     */
    public TableContentPath getContactsPath() {
        return getTable();
    }

    /**
     * The contacts' users (contacts/users), notified when user rows are upserted.
     */
    public TableContentPath getUserPath() {
        return uris;
    }
}
