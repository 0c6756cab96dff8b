package info.briletia.otr.app.im.app;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;

import com.brimeno.api.SipConfigManager;

import info.briletia.otr.app.im.provider.ottapp.Imps;

/** Adds IM providers and remembers which provider and account the app uses (in its preferences). */
public class ImPluginHelper {

    private static final String PREF_PROVIDER_ID = "provider_id_xmpp";
    private static final String PREF_ACCOUNT_ID = "account_id_xmpp";

    private final Context mContext;

    private ImPluginHelper(Context context) {
        mContext = context;
    }

    /** The helper holds nothing but the application context, so each call may give a new one. */
    public static ImPluginHelper getInstance(Context context) {
        return new ImPluginHelper(context.getApplicationContext());
    }

    /** @return the id of the new provider row, or -1 when the database fails. */
    public long createAdditionalProvider(String providerName) {
        ContentValues values = new ContentValues();
        values.put(Imps.Provider.NAME, providerName);
        try {
            return ContentUris.parseId(mContext.getContentResolver().insert(Imps.Provider.CONTENT_URI, values));
        } catch (RuntimeException e) { // no provider (null uri) or an SQLite failure
            return -1;
        }
    }

    public void setRegisteredProviderId(Context context, long providerId) {
        SipConfigManager.setPreferenceLongValue(context, PREF_PROVIDER_ID, providerId);
    }

    public void setRegisteredAccountId(Context context, long accountId) {
        SipConfigManager.setPreferenceLongValue(context, PREF_ACCOUNT_ID, accountId);
    }
}
