package info.briletia.otr.app.im;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/** The connection of one signed-in IM (XMPP) account, binder style: every call may fail with a RemoteException. */
public interface IImConnection extends IInterface {

    /** Signs the account in; nothing happens when it is signed in already. */
    void login() throws RemoteException;

    /** Changes the subject of the MUC room roomAddress (room@conference host). */
    void setGroupSubject(String roomAddress, String newSubject) throws RemoteException;

    /** Publishes the picture at imageFilePath as the user's avatar. */
    void setUserAvatar(String imageFilePath) throws RemoteException;

    /** Removes the avatar of userName. */
    void DeleteUserAvatar(String userName) throws RemoteException;

    /** Sends body to the user to (a user name) and stores it in their conversation. */
    void sendChatMessage(String to, String body) throws RemoteException;

    /** Creates the members-only room roomAddress with this subject, joins it and invites members (user names). */
    void createGroupChat(String roomAddress, String subject, List<String> members) throws RemoteException;

    /** Makes members (user names) members of the room and invites them. */
    void inviteToGroupChat(String roomAddress, List<String> members) throws RemoteException;

    /** Takes the membership of member (a user name) away, which also removes it from the room. */
    void removeFromGroupChat(String roomAddress, String member) throws RemoteException;

    /** Sends body to the room and stores it in the room's conversation. */
    void sendGroupMessage(String roomAddress, String body) throws RemoteException;
}
