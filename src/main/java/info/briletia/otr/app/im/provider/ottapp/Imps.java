/*
 * Names the tables and columns of the IM database and builds the content URIs that ImpsProvider
 * parses. Callers write through a ContentResolver: the nested helpers fill ContentValues and
 * insert, update or delete against a table URI, and the provider turns any extra path segments
 * into a WHERE condition. Provider settings are read through a ContentQueryMap keyed by setting
 * name and written back one row per setter call. Avatars are stored by updating the contact's row
 * first and inserting one only when no row matched.
 */
package info.briletia.otr.app.im.provider.ottapp;

import android.content.ContentQueryMap;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

/**
 * Contract of the IM database that ImpsProvider serves: one table per path under content://com.wt.hiapp.imps/.
 * CONTENT_URI/&lt;n&gt; is the row with _id n; CONTENT_URI/&lt;column&gt;/&lt;value&gt; the rows whose column holds value.
 */
public class Imps {

    public static final String AUTHORITY = "com.wt.hiapp.imps";
    public static final String _ID = "_id";

    /**
     * Package-private so ImpsProvider builds the same table URIs for its notifications and
     * returned row URIs; a table name it does not accept makes every call on the URI throw
     * IllegalArgumentException.
     */
    static Uri uri(String table) {
        return Uri.parse("content://" + AUTHORITY + "/" + table);
    }

    /** IM providers (the XMPP service definition). */
    public static final class Provider {
        public static final Uri CONTENT_URI = uri("providers");
        public static final String NAME = "name";
    }

    /** The accounts of a provider. */
    public static final class Account {
        public static final Uri CONTENT_URI = uri("accounts");
        public static final String PROVIDER = "provider";
        public static final String USERNAME = "username";
        public static final String PASSWORD = "pw";
        public static final String KEEP_SIGNED_IN = "keep_signed_in";
    }

    /** (provider, name, value) settings rows; one row per provider and name. */
    public static final class ProviderSettings {
        public static final Uri CONTENT_URI = uri("providerSettings");
        public static final String PROVIDER = "provider";
        public static final String NAME = "name";
        public static final String VALUE = "value";

        /** The settings of one provider by name, read from a (name, value) cursor; setters write through. */
        public static class QueryMap extends ContentQueryMap {
            private final ContentResolver mResolver;
            private final long mProviderId;

            public QueryMap(Cursor cursor, ContentResolver resolver, long providerId, boolean keepUpdated,
                    Handler handler) {
                // ContentQueryMap keys each cursor row by its name column, so the cursor must
                // carry name and value; with keepUpdated false the map keeps the rows read here,
                // and a value written by a setter shows in the getters only after the map re-reads
                // its cursor (requery()).
                super(cursor, NAME, keepUpdated, handler);
                mResolver = resolver;
                mProviderId = providerId;
            }

            /**
             * Inserts rather than updates: providerSettings is UNIQUE (provider, name) ON CONFLICT
             * REPLACE, so a second write of a name replaces the earlier row. Values are stored as
             * text, e.g. setPort(5222) stores "5222" and setRequireTls(true) stores "true".
             */
            private void set(String name, Object value) {
                ContentValues values = new ContentValues();
                values.put(PROVIDER, mProviderId);
                values.put(NAME, name);
                values.put(VALUE, String.valueOf(value));
                mResolver.insert(CONTENT_URI, values);
            }

            private String get(String name) {
                ContentValues values = getValues(name);
                return values == null ? null : values.getAsString(VALUE);
            }

            public void setServer(String server) { set("server", server); }
            public String getServer() { return get("server"); }
            public void setDomain(String domain) { set("domain", domain); }
            public String getDomain() { return get("domain"); }
            public void setPort(int port) { set("port", port); }
            /**
             * A missing port reads as 0; a stored value that is not a decimal integer makes
             * Integer.parseInt throw NumberFormatException.
             */
            public int getPort() { return get("port") == null ? 0 : Integer.parseInt(get("port")); }
            public void setRequireTls(boolean require) { set("require_tls", require); }
            /**
             * Boolean.parseBoolean is true only for "true" in any case, so a missing setting or
             * any other text reads as false.
             */
            public boolean getRequireTls() { return Boolean.parseBoolean(get("require_tls")); }
            public void setTlsCertVerify(boolean verify) { set("tls_cert_verify", verify); }
            public boolean getTlsCertVerify() { return Boolean.parseBoolean(get("tls_cert_verify")); }
            public void setAllowPlainAuth(boolean allow) { set("allow_plain_auth", allow); }
            public boolean getAllowPlainAuth() { return Boolean.parseBoolean(get("allow_plain_auth")); }
            public void setDoDnsSrv(boolean doDnsSrv) { set("do_dns_srv", doDnsSrv); }
            public void setOtrMode(String mode) { set("otr_mode", mode); }
        }
    }

    /** Profile pictures of contacts: thumbnail bytes and the path of the full picture. */
    public static final class Avatars {
        public static final Uri CONTENT_URI = uri("avatars");
        public static final String CONTACT = "contact";
        public static final String HAS_PP = "haspp";
        public static final String IS_DOWNLOADED_PP = "isdownloadedpp";
        public static final String IS_DOWNLOADED_TT = "isdownloadedtt";
        public static final String DATA = "data";
        public static final String DATA_PP = "data_pp";
    }

    /** Blocked users; a blocked row always has a nickname. */
    public static final class BlockedList {
        public static final Uri CONTENT_URI = uri("blockedList");
        public static final String USERNAME = "username";
        public static final String NICKNAME = "nickname";

        /**
         * The nickname column is NOT NULL, so the username fills it too; username is UNIQUE ON
         * CONFLICT REPLACE, so blocking a user twice leaves one row.
         */
        public static void addToBlockList(ContentResolver cr, String username) {
            ContentValues values = new ContentValues();
            values.put(USERNAME, username);
            values.put(NICKNAME, username);
            cr.insert(CONTENT_URI, values);
        }

        public static void deleteFromBlockList(ContentResolver cr, String username) {
            // Removes every row with that username; nothing happens when the user was not blocked.
            cr.delete(CONTENT_URI, USERNAME + "=?", new String[] { username });
        }
    }

    /** The subject of each group chat room. */
    public static final class GroupSubject {
        public static final Uri CONTENT_URI = uri("groupSubject");
        public static final String GROUP_ID = "groupId";
        public static final String SUBJECT = "groupsubject";

        /**
         * groupId carries no uniqueness constraint, so a second call for the same group adds a
         * second row.
         */
        public static void addSubjectInGroup(ContentResolver cr, String groupId, String subject) {
            ContentValues values = new ContentValues();
            values.put(GROUP_ID, groupId);
            values.put(SUBJECT, subject);
            cr.insert(CONTENT_URI, values);
        }

        public static void updateSubjectInGroup(ContentResolver cr, String groupId, String subject) {
            ContentValues values = new ContentValues();
            values.put(SUBJECT, subject);
            // Changes every row of that group; with no row yet nothing is written, so
            // addSubjectInGroup must come first.
            cr.update(CONTENT_URI, values, GROUP_ID + "=?", new String[] { groupId });
        }
    }

    /** Members of group chat rooms; groupsubject holds the group's delete status. */
    public static final class GroupMembers {
        public static final Uri CONTENT_URI = uri("groupMembers");
        public static final String GROUP_ID = "groupId";
        public static final String USERNAME = "username";
    }

    /** The conversation list: one row per chat partner or group room. */
    public static final class Contacts {
        public static final Uri CONTENT_URI = uri("contacts");
        public static final String USERNAME = "username";
        public static final String TYPE = "type";
        /**
         * The schema defaults type to 0 for rows inserted without it.
         */
        public static final int TYPE_GROUP = 2;
        public static final String LAST_MESSAGE_DATE = "last_message_date";
        public static final String LAST_UNREAD_MESSAGE = "last_unread_message";
    }

    /** Chat messages; thread_id is the _id of the conversation's Contacts row. */
    public static final class Messages {
        public static final Uri CONTENT_URI = uri("messages");
        public static final String THREAD_ID = "thread_id";
        public static final String NICKNAME = "nickname";
        public static final String BODY = "body";
        public static final String TYPE = "type";
        public static final String DATE = "date";

        public static Uri getContentUriByThreadId(long threadId) {
            return CONTENT_URI.buildUpon().appendPath(THREAD_ID).appendPath(Long.toString(threadId)).build();
        }
    }

    /** Stores a downloaded thumbnail for contact: updates its Avatars row, or inserts one. */
    public static void insertOrUpdateAvatarData(ContentResolver cr, String contact, int hasPp, int isDownloadedPp,
            int isDownloadedTt, byte[] data, String dataPp) {
        // Writes all five avatar columns, so a null data or dataPp clears what the row held.
        ContentValues values = new ContentValues();
        values.put(Avatars.HAS_PP, hasPp);
        values.put(Avatars.IS_DOWNLOADED_PP, isDownloadedPp);
        values.put(Avatars.IS_DOWNLOADED_TT, isDownloadedTt);
        values.put(Avatars.DATA, data);
        values.put(Avatars.DATA_PP, dataPp);
        upsertAvatar(cr, contact, values);
    }

    /** Records the downloaded full picture of contact (dataPp is its file path), keeping the thumbnail. */
    public static void UpdateProfilePictureData(ContentResolver cr, String contact, int hasPp, int isDownloadedPp,
            String dataPp) {
        // Leaves data out, so an existing row keeps its thumbnail bytes; a row inserted here for a
        // new contact starts with a null thumbnail.
        ContentValues values = new ContentValues();
        values.put(Avatars.HAS_PP, hasPp);
        values.put(Avatars.IS_DOWNLOADED_PP, isDownloadedPp);
        values.put(Avatars.DATA_PP, dataPp);
        upsertAvatar(cr, contact, values);
    }

    private static void upsertAvatar(ContentResolver cr, String contact, ContentValues values) {
        // Updates every row whose contact matches; only when none matched is a row inserted, with
        // the contact added to the caller's values, which the update did not need because its
        // selection already fixes the contact.
        if (cr.update(Avatars.CONTENT_URI, values, Avatars.CONTACT + "=?", new String[] { contact }) == 0) {
            values.put(Avatars.CONTACT, contact);
            cr.insert(Avatars.CONTENT_URI, values);
        }
    }
}
