/*
 * Keeps the XMPP session of one account and mirrors what happens on it into the Imps tables.
 * initUser reads the credentials from the account row, and it must run before login, or the
 * sign-in uses null credentials. login reads the provider's settings, builds the Smack
 * configuration, installs the listeners, connects, signs in and joins the stored rooms again. Each
 * public operation reaches the server through connection(), which signs in first when needed, and
 * stores the result in Imps.Contacts, Imps.Messages, Imps.GroupMembers or Imps.GroupSubject.
 * registerAccount uses its own short-lived connection, and the avatar calls go to an HTTPS file
 * service on a background thread.
 */
package info.briletia.otr.app.im.plugin.xmpp;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.brimeno.api.SipConfigManager;
import com.brimeno.ui.SslCertificateClass;
import com.brimeno.ui.calllog.EditProfileActivity;
import com.brimeno.utils.ServerConfigrations;

import info.briletia.otr.app.im.IImConnection;
import info.briletia.otr.app.im.provider.ottapp.Imps;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.StanzaError;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smack.chat2.ChatManager;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.ParticipantStatusListener;
import org.jivesoftware.smackx.muc.UserStatusListener;
import org.jivesoftware.smackx.muc.packet.MUCUser;
import org.jivesoftware.smackx.xdata.form.FillableForm;
import org.jxmpp.jid.EntityFullJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Localpart;
import org.jxmpp.jid.parts.Resourcepart;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.net.ssl.X509TrustManager;

/** The XMPP connection of one account (Smack over TCP), set up from the provider settings of the Imps database. */
public class XmppConnection extends Binder implements IImConnection {

    private static final int DEFAULT_PORT = 5222;

    /** Used when the provider settings turn certificate checks off. */
    private static final X509TrustManager TRUST_ALL = new X509TrustManager() {
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        public X509Certificate[] getAcceptedIssuers() {
            // No accepted issuers are listed, and the two checks above return without throwing, so
            // every chain passes.
            return new X509Certificate[0];
        }
    };

    /**
     * The application context is kept, so the avatar thread can read preferences after the calling
     * screen is gone.
     */
    private final Context mContext;
    private final ContentResolver mResolver;
    /**
     * mProviderId, mUser and mPassword are set by initUser; mConnection is null before the first
     * login and is replaced by each full sign-in.
     */
    private long mProviderId;
    private String mUser;
    private String mPassword;
    private XMPPTCPConnection mConnection;

    public XmppConnection(Context context) {
        mContext = context.getApplicationContext();
        mResolver = context.getContentResolver();
    }

    /** Takes the user name and password from the account row. */
    public void initUser(long providerId, long accountId) {
        // The provider id is set even when the account row is missing; mUser and mPassword then
        // keep their earlier values, null on a new object.
        mProviderId = providerId;
        Cursor c = mResolver.query(ContentUris.withAppendedId(Imps.Account.CONTENT_URI, accountId),
                new String[] { Imps.Account.USERNAME, Imps.Account.PASSWORD }, null, null, null);
        try {
            if (c.moveToFirst()) {
                mUser = c.getString(0);
                mPassword = c.getString(1);
            }
        } finally {
            c.close();
        }
    }

    /** The server, domain, port (0 = 5222), TLS, certificate and plain-auth settings of a provider. */
    private static XMPPTCPConnectionConfiguration.Builder config(Imps.ProviderSettings.QueryMap settings)
            throws Exception {
        XMPPTCPConnectionConfiguration.Builder b = XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(settings.getDomain())
                .setPort(settings.getPort() == 0 ? DEFAULT_PORT : settings.getPort())
                .setSecurityMode(settings.getRequireTls() ? SecurityMode.required : SecurityMode.ifpossible);
        if (!TextUtils.isEmpty(settings.getServer())) { // a blank server means a DNS SRV look-up of the domain
            b.setHostAddressByNameOrIp(settings.getServer());
        }
        // Turning verification off replaces both the certificate check and the host name check.
        if (!settings.getTlsCertVerify()) {
            b.setCustomX509TrustManager(TRUST_ALL).setHostnameVerifier((host, session) -> true);
        }
        // Enabling a mechanism limits Smack to the enabled set, so sign-in uses SCRAM-SHA-1 and
        // not PLAIN.
        if (!settings.getAllowPlainAuth()) {
            b.addEnabledSaslMechanism("SCRAM-SHA-1");
        }
        return b;
    }

    /**
     * Creates the account user on the server by in-band registration. An account that exists already ends in an
     * exception whose message holds "409" (the conflict code).
     */
    public void registerAccount(Imps.ProviderSettings.QueryMap settings, String user, String password)
            throws Exception {
        // A separate connection with no credentials: the account is created on a stream that is
        // not signed in, and mConnection is left untouched.
        XMPPTCPConnection conn = new XMPPTCPConnection(config(settings).build());
        try {
            conn.connect();
            AccountManager.getInstance(conn).createAccount(Localpart.from(user), password);
        } catch (XMPPException.XMPPErrorException e) {
            // Only the conflict condition is rewrapped, so callers can look for "409"; every other
            // server error is rethrown as it is.
            if (e.getStanzaError().getCondition() == StanzaError.Condition.conflict) {
                throw new Exception("409 conflict: the account " + user + " exists already", e);
            }
            throw e;
        } finally {
            // Runs on success and on every failure, including a failed connect.
            conn.disconnect();
        }
    }

    private static RemoteException remote(Exception e) {
        // The cause is not kept: a non-remote exception becomes a RemoteException that holds only
        // its toString text.
        return e instanceof RemoteException ? (RemoteException) e : new RemoteException(String.valueOf(e));
    }

    @Override
    public synchronized void login() throws RemoteException {
        // Returning at once here lets connection() call login before every operation without
        // reconnecting.
        if (mConnection != null && mConnection.isAuthenticated()) {
            return;
        }
        // A connection that dropped or never signed in is closed before a new one replaces it.
        if (mConnection != null) {
            mConnection.disconnect();
        }
        Cursor cursor = mResolver.query(Imps.ProviderSettings.CONTENT_URI,
                new String[] { Imps.ProviderSettings.NAME, Imps.ProviderSettings.VALUE },
                Imps.ProviderSettings.PROVIDER + "=?", new String[] { Long.toString(mProviderId) }, null);
        Imps.ProviderSettings.QueryMap settings = new Imps.ProviderSettings.QueryMap(cursor, mResolver, mProviderId,
                false, null);
        try {
            // mConnection is assigned before connect, so after a failed connect the next login
            // finds an object that is not signed in, closes it and builds a new one.
            mConnection = new XMPPTCPConnection(config(settings).setUsernameAndPassword(mUser, mPassword).build());
            listen(mConnection);
            // The app keeps no roster; waiting for it held up room presences right after the sign-in past the reply timeout.
            Roster.getInstanceFor(mConnection).setRosterLoadedAtLogin(false);
            // connect and login each throw on failure, which skips rejoinGroups.
            mConnection.connect().login();
            // rejoinGroups reaches muc(), then connection(), then login again; the connection is
            // signed in by then, and the lock is reentrant, so that call returns at once.
            rejoinGroups();
        } catch (Exception e) {
            // Settings, connect, login and configuration failures all reach the caller as a
            // RemoteException.
            throw remote(e);
        } finally {
            settings.close();
        }
    }

    /** The Smack connection, signed in first when it is not. */
    private XMPPTCPConnection connection() throws RemoteException {
        // Because every operation goes through here, the first call after the session drops signs
        // in again.
        login();
        return mConnection;
    }

    /** The Smack connection as it is (null before the first sign-in). */
    public XMPPTCPConnection getXmppConnection() {
        return mConnection;
    }

    /** Sets the room's subject on a worker thread and waits for it: the screen calls this on its UI thread. */
    @Override
    public void setGroupSubject(final String roomAddress, final String newSubject) throws RemoteException {
        // get() blocks the caller until the worker finishes. A failure arrives as an
        // ExecutionException, which remote turns into a RemoteException that carries its text.
        FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {
            public Void call() throws Exception {
                MultiUserChat muc = muc(roomAddress);
                // The user must be in the room to change its subject, so the room is joined first
                // when it is not joined yet.
                joinRoom(muc, false);
                muc.changeSubject(newSubject);
                return null;
            }
        });
        new Thread(task).start();
        try {
            task.get();
        } catch (Exception e) {
            throw remote(e);
        }
    }

    /** Uploads the picture to the file service as the user's profile picture (P_, and its thumbnail T_). */
    @Override
    public void setUserAvatar(String imageFilePath) throws RemoteException {
        // An empty query means an upload; removedUser is null, so no local data is removed
        // afterwards.
        avatarRequest("", new File(imageFilePath), null, EditProfileActivity.PROFILE_SET,
                EditProfileActivity.PROFILE_NOT_SET);
    }

    /** Removes the user's profile picture from the file service, and then its cached copy and avatar row. */
    @Override
    public void DeleteUserAvatar(String userName) throws RemoteException {
        // The removal is the same POST with "?type=del" appended and an empty body.
        avatarRequest("?type=del", null, userName, EditProfileActivity.PROFILE_REMOVED,
                EditProfileActivity.PROFILE_NOT_REMOVED);
    }

    /**
     * Off the UI thread, posts the picture's bytes (none for a removal) to the file service's UploadDownloadFileServices
     * with the user's token, then sends done (the service answered <result>1</result>) or failed to
     * EditProfileActivity.AvatarHandler. After a removal of removedUser's picture the screens' sources go too.
     */
    private void avatarRequest(final String query, final File picture, final String removedUser, final int done,
            final int failed) {
        new Thread(new Runnable() {
            public void run() {
                // Stays false unless every step below succeeds, so any exception reports the
                // failed code.
                boolean ok = false;
                SslCertificateClass ssl = new SslCertificateClass();
                try {
                    // A removal has no picture, so the request body is empty.
                    byte[] body = picture == null ? new byte[0] : Files.readAllBytes(picture.toPath());
                    HttpURLConnection con = (HttpURLConnection) new URL("https://" + ServerConfigrations.MAIN_SERVER
                            + ":8443/FileHandlingService_V1/UploadDownloadFileServices" + query).openConnection();
                    con.setRequestProperty("user-agent", "android");
                    con.setRequestProperty("token", SipConfigManager.getPreferenceStringValue(mContext, "token"));
                    con.setRequestMethod("POST");
                    con.setDoOutput(true);
                    OutputStream out = con.getOutputStream();
                    out.write(body);
                    out.close();
                    // Success needs both HTTP 200 and a body exactly equal to
                    // "<result>1</result>"; any other text, even with extra whitespace, counts as
                    // failure.
                    ok = con.getResponseCode() == HttpURLConnection.HTTP_OK
                            && "<result>1</result>".equals(ssl.readHttpInputStreamToString(con));
                    con.disconnect();
                } catch (Exception e) {
                    Log.e("XmppConnection", "profile picture request failed", e);
                }
                // Local data is removed only after a confirmed removal; an upload never reaches
                // this branch.
                if (ok && removedUser != null) {
                    SipConfigManager.setPreferenceStringValue(mContext, "user_photo_uri", null);
                    mResolver.delete(Imps.Avatars.CONTENT_URI, Imps.Avatars.CONTACT + "=?", new String[] { removedUser });
                }
                // When no screen has set the handler, the result is dropped.
                if (EditProfileActivity.AvatarHandler != null) {
                    EditProfileActivity.AvatarHandler.sendEmptyMessage(ok ? done : failed);
                }
            }
        }).start();
    }

    @Override
    public IBinder asBinder() {
        // The object is its own Binder, so a caller in the same process gets the object itself.
        return this;
    }

    // Chat: one-to-one and room messages, stored in Imps.Contacts (the conversation list) and Imps.Messages.

    /** Imps.Messages types of chat messages (20 and 21 are files). */
    public static final int MESSAGE_TYPE_OUTGOING = 0, MESSAGE_TYPE_INCOMING = 1;

    /** Stores the chat messages and room invitations that arrive; set before the sign-in, for offline ones. */
    private void listen(XMPPTCPConnection conn) {
        // The sender's local part is the conversation key, matching what sendChatMessage stores.
        // Messages with no body are skipped, and 0 is the contact type of a one-to-one
        // conversation.
        ChatManager.getInstanceFor(conn).addIncomingListener((from, message, chat) -> {
            if (message.getBody() != null) {
                storeMessage(from.getLocalpart().toString(), 0, null, message.getBody(), MESSAGE_TYPE_INCOMING);
            }
        });
        // Every invitation is accepted by joining, never by creating; a failure is only logged, so
        // the sign-in goes on.
        MultiUserChatManager.getInstanceFor(conn).addInvitationListener(
                (c, muc, inviter, reason, password, message, invitation) -> {
                    try {
                        joinRoom(muc, false);
                    } catch (Exception e) {
                        Log.e("XmppConnection", "joining " + muc.getRoom() + " failed", e);
                    }
                });
    }

    /** Joins again the rooms this user is a member of. */
    private void rejoinGroups() {
        // Each matching row holds a room address in GROUP_ID.
        Cursor c = mResolver.query(Imps.GroupMembers.CONTENT_URI, new String[] { Imps.GroupMembers.GROUP_ID },
                Imps.GroupMembers.USERNAME + "=?", new String[] { mUser }, null);
        try {
            // The first room that fails ends the loop; the error is logged, and later rooms are
            // not joined in this pass.
            while (c.moveToNext()) {
                joinRoom(muc(c.getString(0)), false);
            }
        } catch (Exception e) {
            Log.e("XmppConnection", "rejoining rooms failed", e);
        } finally {
            c.close();
        }
    }

    private MultiUserChat muc(String roomAddress) throws Exception {
        // Goes through connection(), so asking for a room may sign in first.
        return MultiUserChatManager.getInstanceFor(connection()).getMultiUserChat(JidCreate.entityBareFrom(roomAddress));
    }

    /**
     * Joins the room (its history since the last stored message), or creates it (create), and keeps its messages,
     * subject and members.
     */
    private void joinRoom(MultiUserChat muc, boolean create) throws Exception {
        // Returning here also keeps the listeners below from being added twice to a joined room.
        if (muc.isJoined()) {
            return;
        }
        // The bare room address is the conversation key in Imps.Contacts and the group id in the
        // member and subject tables.
        final String room = muc.getRoom().toString();
        muc.addMessageListener(message -> {
            Resourcepart nick = message.getFrom().getResourceOrNull();
            // The room echoes this user's own messages under its nickname, and sendGroupMessage
            // has stored them already, so they are skipped. Messages with no nickname, which come
            // from the room itself, are skipped too.
            if (message.getBody() != null && nick != null && !nick.toString().equals(mUser)) {
                storeMessage(room, Imps.Contacts.TYPE_GROUP, nick.toString(), message.getBody(), MESSAGE_TYPE_INCOMING);
            }
        });
        muc.addSubjectUpdatedListener((subject, from) -> {
            if (subject.isEmpty()) { // a room that has no subject yet
                return;
            }
            ContentValues values = new ContentValues();
            values.put(Imps.GroupSubject.SUBJECT, subject);
            // Updates the room's subject row, and adds one only when no row was updated.
            if (mResolver.update(Imps.GroupSubject.CONTENT_URI, values, Imps.GroupSubject.GROUP_ID + "=?",
                    new String[] { room }) == 0) {
                Imps.GroupSubject.addSubjectInGroup(mResolver, room, subject);
            }
        });
        muc.addParticipantStatusListener(new ParticipantStatusListener() {
            public void joined(EntityFullJid participant) {
                // The nickname is stored as the member's user name; this client joins with mUser
                // as its nickname (below).
                storeMember(room, participant.getResourcepart().toString(), true);
            }

            public void membershipRevoked(EntityFullJid participant) {
                storeMember(room, participant.getResourcepart().toString(), false);
            }
        });
        muc.addUserStatusListener(new UserStatusListener() {
            // Called when this user is removed from the room, so only its own member row is
            // dropped.
            public void removed(MUCUser mucUser, org.jivesoftware.smack.packet.Presence presence) {
                storeMember(room, mUser, false);
            }
        });
        if (create) {
            muc.create(Resourcepart.from(mUser));
        } else {
            // History starts 1 ms after the last stored message, so that message is not fetched
            // again. For example, a last date of 1000 asks for messages since 1001. With no
            // conversation row the date is 0, so the room sends all the history it keeps.
            muc.join(muc.getEnterConfigurationBuilder(Resourcepart.from(mUser))
                    .requestHistorySince(new Date(lastMessageDate(room) + 1)).build());
        }
        // This user's own member row is written only after the join or create has succeeded.
        storeMember(room, mUser, true);
    }

    private long lastMessageDate(String username) {
        Cursor c = mResolver.query(Imps.Contacts.CONTENT_URI, new String[] { Imps.Contacts.LAST_MESSAGE_DATE },
                Imps.Contacts.USERNAME + "=?", new String[] { username }, null);
        try {
            // 0 when there is no conversation row for this name.
            return c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }

    /** Adds member (a user name) to the room's Imps.GroupMembers rows, or removes it. */
    private void storeMember(String room, String member, boolean add) {
        String where = Imps.GroupMembers.GROUP_ID + "=? AND " + Imps.GroupMembers.USERNAME + "=?";
        String[] args = { room, member };
        synchronized (XmppConnection.class) { // one store at a time, whichever connection or listener stores
            // Deleting before the insert leaves at most one row for each room and member pair,
            // even when the same member is added twice.
            mResolver.delete(Imps.GroupMembers.CONTENT_URI, where, args);
            if (add) {
                ContentValues values = new ContentValues();
                values.put(Imps.GroupMembers.GROUP_ID, room);
                values.put(Imps.GroupMembers.USERNAME, member);
                mResolver.insert(Imps.GroupMembers.CONTENT_URI, values);
            }
        }
    }

    /**
     * Adds a message to the conversation with username (a user name or a room address), creating its Imps.Contacts
     * row; an incoming one becomes the row's last unread message.
     */
    private void storeMessage(String username, int contactType, String nickname, String body, int type) {
        // One timestamp serves both the conversation row and the message, so lastMessageDate
        // matches the newest stored message.
        long now = System.currentTimeMillis();
        ContentValues contact = new ContentValues();
        contact.put(Imps.Contacts.LAST_MESSAGE_DATE, now);
        // An outgoing message clears the unread text to "".
        contact.put(Imps.Contacts.LAST_UNREAD_MESSAGE, type == MESSAGE_TYPE_INCOMING ? body : "");
        long threadId;
        synchronized (XmppConnection.class) { // one row a conversation, whichever connection or listener stores first
            Cursor c = mResolver.query(Imps.Contacts.CONTENT_URI, new String[] { Imps._ID },
                    Imps.Contacts.USERNAME + "=?", new String[] { username }, null);
            try {
                if (c.moveToFirst()) {
                    threadId = c.getLong(0);
                    mResolver.update(ContentUris.withAppendedId(Imps.Contacts.CONTENT_URI, threadId), contact, null, null);
                } else {
                    contact.put(Imps.Contacts.USERNAME, username);
                    // Only a new row gets the contact type; an existing row keeps its own type.
                    contact.put(Imps.Contacts.TYPE, contactType);
                    threadId = ContentUris.parseId(mResolver.insert(Imps.Contacts.CONTENT_URI, contact));
                }
            } finally {
                c.close();
            }
        }
        // The message row is written outside the lock; threadId links it to the conversation row.
        ContentValues message = new ContentValues();
        message.put(Imps.Messages.THREAD_ID, threadId);
        // Null for one-to-one messages and for this user's own room messages.
        message.put(Imps.Messages.NICKNAME, nickname);
        message.put(Imps.Messages.BODY, body);
        message.put(Imps.Messages.TYPE, type);
        message.put(Imps.Messages.DATE, now);
        mResolver.insert(Imps.Messages.CONTENT_URI, message);
    }

    private String jid(String user) throws RemoteException {
        // Appends the service domain of the signed-in connection: "bob" on domain d gives "bob@d".
        return user + "@" + connection().getXMPPServiceDomain();
    }

    @Override
    public void sendChatMessage(String to, String body) throws RemoteException {
        try {
            ChatManager.getInstanceFor(connection()).chatWith(JidCreate.entityBareFrom(jid(to))).send(body);
        } catch (Exception e) {
            throw remote(e);
        }
        // Reached only after the send succeeded, so a failed send stores nothing.
        storeMessage(to, 0, null, body, MESSAGE_TYPE_OUTGOING);
    }

    @Override
    public void createGroupChat(String roomAddress, String subject, List<String> members) throws RemoteException {
        try {
            MultiUserChat muc = muc(roomAddress);
            // create is true, so the room is created with mUser as its nickname and not joined.
            joinRoom(muc, true);
            // The configuration is sent before the subject and the invitations, so the room is
            // persistent and members-only before anyone is invited.
            FillableForm form = muc.getConfigurationForm().getFillableForm();
            form.setAnswer("muc#roomconfig_persistentroom", true);
            form.setAnswer("muc#roomconfig_membersonly", true);
            muc.sendConfigurationForm(form);
            muc.changeSubject(subject);
        } catch (Exception e) {
            throw remote(e);
        }
        // Runs only after the room is set up; if an invitation fails, the caller gets a
        // RemoteException, but the room already exists.
        inviteToGroupChat(roomAddress, members);
    }

    @Override
    public void inviteToGroupChat(String roomAddress, List<String> members) throws RemoteException {
        try {
            MultiUserChat muc = muc(roomAddress);
            for (String member : members) {
                // Membership comes before the invitation so the members-only room lets the member
                // in. If one member fails, the members before it are already granted, invited and
                // stored.
                muc.grantMembership(JidCreate.from(jid(member)));
                muc.invite(JidCreate.entityBareFrom(jid(member)), null);
                storeMember(roomAddress, member, true);
            }
        } catch (Exception e) {
            throw remote(e);
        }
    }

    @Override
    public void removeFromGroupChat(String roomAddress, String member) throws RemoteException {
        try {
            // The member row is removed only after the server has accepted the revocation.
            muc(roomAddress).revokeMembership(JidCreate.from(jid(member)));
        } catch (Exception e) {
            throw remote(e);
        }
        storeMember(roomAddress, member, false);
    }

    @Override
    public void sendGroupMessage(String roomAddress, String body) throws RemoteException {
        try {
            MultiUserChat muc = muc(roomAddress);
            joinRoom(muc, false);
            muc.sendMessage(body);
        } catch (Exception e) {
            throw remote(e);
        }
        // Stored only after the send succeeded, with a null nickname for this user's own message.
        storeMessage(roomAddress, Imps.Contacts.TYPE_GROUP, null, body, MESSAGE_TYPE_OUTGOING);
    }
}
