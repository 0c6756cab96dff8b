package info.briletia.otr.app.im.app;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.util.Log;

import info.briletia.otr.app.im.IImConnection;

/**
 * Signs an IM account in through ImApp, off the UI thread. It uses the serial AsyncTask executor, so a sign-in
 * asked for right after the registration task starts runs once that registration is done.
 */
public class SignInHelper {

    private final Activity mActivity;

    public SignInHelper(Activity activity) {
        mActivity = activity;
    }

    public void activateAccount(final long providerId, final long accountId) {
        final ImApp app = (ImApp) mActivity.getApplication();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    IImConnection conn = app.getConnection(providerId);
                    if (conn == null) {
                        conn = app.createConnection(providerId, accountId);
                    }
                    conn.login();
                } catch (RemoteException e) {
                    Log.e("SignInHelper", "sign-in failed", e);
                }
                return null;
            }
        }.execute();
    }
}
