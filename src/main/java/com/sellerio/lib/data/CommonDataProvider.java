/*
 * Content provider over the shared "common.db" database, whose account table holds one row per
 * unique jid. Creation loads SQLCipher and builds a connection holder, and then the base class
 * builds the URI router, which registers one handler for the accounts path on that holder. The
 * encrypted database helper is attached only when onConfigReady delivers the first passphrase
 * config, so requests must not reach the database before then. The provider also answers
 * ProviderHolder events from the event bus by handing itself to the holder.
 */
package com.sellerio.lib.data;

import android.content.ContentResolver;
import android.content.Context;
import android.content.UriMatcher;
import android.net.Uri;

import com.sellerio.eventbus.EventBus;
import com.sellerio.eventbus.Subscribe;
import com.sellerio.lib.androidex.UriCodeRegistry;
import com.sellerio.lib.data.base.BaseProvider;
import com.sellerio.lib.data.base.DbAccess;
import com.sellerio.lib.data.base.HandlerRouter;
import com.sellerio.lib.data.base.ProviderOps;
import com.sellerio.lib.data.base.ScopedProvider;
import com.sellerio.lib.data.base.TableUri;
import com.sellerio.lib.data.model.Account2;
import com.sellerio.lib.data.model.AccountDao;
import com.sellerio.lib.model.ProviderHolder;
import com.sellerio.lib.util.AndroidCompat;
import com.sellerio.sdk.utils.Preconditions;

import net.sqlcipher.database.SQLiteDatabase;

public class CommonDataProvider extends BaseProvider implements DatabaseManager.DbConfigReceiver {
    /**
     * Set while the router is built during onCreate, and null before that.
     */
    private AccountDao accountDb;
    private DbConnections connections;
    /**
     * Guards onConfigReady so the helper is created once; any config after the first is ignored.
     */
    private boolean commonDbOpened = false;

    public AccountDao getAccountDb() {
        return this.accountDb;
    }

    @Subscribe
    public void onEvent(ProviderHolder holder) {
        holder.setCommonProvider(this);
    }

    @Override
    public boolean onCreate() {
        Context ctx = Preconditions.checkNotNull(getContext());
        SQLiteDatabase.loadLibs(ctx);
        EventBus.getInstance().register(this);
        // The connection holder must exist before super.onCreate, because the base class calls
        // createRouter from there and the handler receives this.connections.
        this.connections = new DbConnections(ctx);
        // the database helper is only created later, in onConfigReady
        return super.onCreate();
    }

    @Override
    protected ProviderOps createRouter(UriMatcher um) {
        HandlerRouter rt = new HandlerRouter();
        Context ctx = getNonNullContext();
        String authority = AndroidCompat.getProviderAuthority(ctx, getClass());
        TableUri accountTable = new TableUri(authority, "accounts");
        this.accountDb = new AccountDao(ctx, accountTable);
        rt.addHandler(new ScopedProvider(accountTable, Account2.table, this.connections));
        rt.attach(new UriCodeRegistry(um));
        return rt;
    }

    @Override
    public void onConfigReady(DbConfig config) {
        if (!this.commonDbOpened) {
            this.commonDbOpened = true;
            Context ctx = Preconditions.checkNotNull(getContext());
            // Schema version 3. The helper reads its current passphrase from index 0 of config
            // when it is constructed.
            CommonDbHelper helper = new CommonDbHelper(ctx, "common.db", config, 3);
            this.connections.setCommonDb(helper);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static class CommonDbHelper extends EncryptedDbHelper {
        public CommonDbHelper( Context context, String name,DbConfig config,int version) {
            super(context, name,config, null,version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            StringBuilder createAccountTableCmd = new StringBuilder();
            createAccountTableCmd.append("CREATE TABLE account (");
            createAccountTableCmd.append("_id INTEGER PRIMARY KEY, ");
            createAccountTableCmd.append("jid TEXT NOT NULL, ");
            createAccountTableCmd.append("CONSTRAINT account_jid_index UNIQUE (jid)");           
            createAccountTableCmd.append(")");
            db.execSQL(createAccountTableCmd.toString());
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version increase drops the account table and rebuilds it empty, so stored
            // accounts are not carried across upgrades.
            db.execSQL("DROP TABLE IF EXISTS account");           
            onCreate(db);
        }
    }

    /**
     * Shared by the provider's handler. The readable and writable accessors go through the
     * helper's recovering open methods and need setCommonDb to have run first.
     */
    private class DbConnections implements DbAccess {
        private final ContentResolver resolver;
        private CommonDbHelper commonDb;

        public DbConnections(Context ctx ) {
            this.resolver = ctx.getContentResolver();
        }

        public void setCommonDb(CommonDbHelper db ) {
            this.commonDb = db;
        }
        @Override
        public ContentResolver getResolver() {
            return this.resolver;
        }

        @Override
        public SQLiteDatabase getReadableDb() {
            Preconditions.checkNotNull(this.commonDb);
            return this.commonDb.getReadable();
        }

        @Override
        public SQLiteDatabase getWritableDb() {
            Preconditions.checkNotNull(this.commonDb);
            return this.commonDb.getWritable();
        }
    }
}
