/*
 * Drives a SIP account setup screen for one fixed server at ServerConfigrations.MAIN_SERVER on
 * port 5566. fillLayout binds the username and password preferences and fills them from an
 * existing SipProfile. canSave checks both fields for emptiness. buildAccount writes a SipProfile
 * whose address, registrar and TLS proxy all point at that host and port. buildAccount
 * dereferences the bound fields without checking, so fillLayout must run before it.
 * setDefaultParams seeds codec priorities on top of the base defaults.
 */
package com.brimeno.wizards.impl;

import com.brimeno.utils.ServerConfigrations;
import android.preference.EditTextPreference;

import com.brimeno.api.SipProfile;
import com.brimeno.api.SipUri;
import com.brimeno.utils.Log;
import com.brimeno.utils.PreferencesWrapper;
import com.wt.hiapp.R;

import java.util.HashMap;

public class BrimeNoAccount extends BaseImplementation {
	// Fields names to help saving / restoring state
    protected static final String FIELD_DISPLAY_NAME = "display_name";
    protected static final String FIELD_USERNAME = "username";
    protected static final String FIELD_PASSWORD = "password";
    protected static final String FIELD_PROXY = "proxy";
    protected static final String FIELD_SERVER = "server";

    protected static final String THIS_FILE = "Advanced W";
    /**
     * Assigned from prefs.getServerId() on each buildAccount call and kept on the instance between
     * saves.
     */
    private String serverId ;
    /**
     * Host and port split out of IP_SERVER+":"+PORT_SERVER; index 0 becomes the domain part of
     * acc_id.
     */
    private String[] serverParts;
    
    private static final String IP_SERVER = ServerConfigrations.MAIN_SERVER;
    /**
     * The same port goes into the registrar URI and the proxy URI built in buildAccount.
     */
    private static final String PORT_SERVER = "5566";
    // Field important (as we will have to grab them)
    protected EditTextPreference accountUserName;
    protected EditTextPreference accountPassword;
    
    /**
     * Maps each field key to the string resource that getDefaultFieldSummary returns; it is filled
     * by an instance initializer in an anonymous HashMap subclass, which is why it declares a
     * serialVersionUID.
     */
    private static HashMap<String, Integer> SUMMARIES = new HashMap<String, Integer>() {
		private static final long serialVersionUID = 3055562364235868653L;

		{
            put(FIELD_DISPLAY_NAME, R.string.w_common_display_name_desc);
            put(FIELD_SERVER, R.string.w_common_server_desc);
            put(FIELD_USERNAME, R.string.w_advanced_username_desc);
            put(FIELD_PASSWORD, R.string.w_advanced_password_desc);
            put(FIELD_PROXY, R.string.w_advanced_proxy_desc);
        }
    };


    @Override
    public int getBasePreferenceResource() {
        return R.xml.witribe_account_preferences;
    }

    /**
     * Looks up the two editable preferences by key; findPreference gives null for a key the
     * preference resource lacks, which setFieldTextSafe tolerates.
     */
    private void bindFields() {
        accountUserName = (EditTextPreference) findPreference(FIELD_USERNAME);
        accountPassword = (EditTextPreference) findPreference(FIELD_PASSWORD);
    }

    @Override
    public void fillLayout(final SipProfile account) {
        bindFields();

        setFieldTextSafe(accountUserName, account.username);
        setFieldTextSafe(accountPassword, account.data);
    }

    private void setFieldTextSafe(final EditTextPreference pref, final String value) {
        if (pref != null) {
            pref.setText(value);
        }
    }

    @Override
    public void updateDescriptions() {
        setStringFieldSummary(FIELD_DISPLAY_NAME);
        setStringFieldSummary(FIELD_SERVER);
        setStringFieldSummary(FIELD_USERNAME);
        // The password goes through setPasswordFieldSummary, while the other four fields use the
        // string variant.
        setPasswordFieldSummary(FIELD_PASSWORD);
        setStringFieldSummary(FIELD_PROXY);
    }

    @Override
    public String getDefaultFieldSummary(String fieldName) {
        Integer res = SUMMARIES.get(fieldName);
        // A key with no entry, e.g. "foo", yields an empty string rather than a resource lookup.
        return res != null ? parent.getString(res) : "";
    }

    @Override
    public void setDefaultParams(PreferencesWrapper prefs) {
        super.setDefaultParams(prefs);

        // Runs after super.setDefaultParams, so these values replace any set there: g729 gets 240
        // in both the nb and wb tables, and the four codecs below get 0 in both.
        prefs.setCodecPriority("g729/8000/1", "nb", "240");
        prefs.setCodecPriority("g729/8000/1", "wb", "240");

        prefs.setCodecPriority("GSM/8000/1", "wb", "0");
        prefs.setCodecPriority("GSM/8000/1", "nb", "0");
        prefs.setCodecPriority("iLBC/8000/1", "wb", "0");
        prefs.setCodecPriority("iLBC/8000/1", "nb", "0");
        prefs.setCodecPriority("g722/16000/1", "wb", "0");
        prefs.setCodecPriority("g722/16000/1", "nb", "0");

    }

    @Override
    public boolean canSave() {
        boolean isValid = true;
        // &= does not short-circuit, so checkField still runs on the password after the username
        // fails, and both fields can be flagged in one pass.
        isValid &= checkField(accountUserName, isEmpty(accountUserName));
        isValid &= checkField(accountPassword, isEmpty(accountPassword));

        return isValid;
    }

    @Override
    public SipProfile buildAccount(SipProfile account,PreferencesWrapper prefs) {
        Log.d(THIS_FILE,"begin of save ....");
        serverId = prefs.getServerId();
        // The trimmed username also serves as the display name; accountUserName must already be
        // bound by fillLayout here.
        account.display_name = accountUserName.getText().trim();
        if(serverId != "1"){
        	// For a host "h" the split yields ["h","5566"], so serverParts[0] is "h".
        	serverParts = (IP_SERVER+":"+PORT_SERVER).split(":");
        }else{
        	serverParts = (IP_SERVER+":"+PORT_SERVER).split(":");
        }
         
        // The username passes through SipUri.encodeUser before going into the user part; user "u1"
        // on host "h" gives " <sip:u1@h>".
        account.acc_id = " <sip:" + SipUri.encodeUser(accountUserName.getText().trim()) + "@" + serverParts[0].trim() + ">";
        if(serverId != "1"){
        	account.reg_uri = "sip:" + IP_SERVER+":"+PORT_SERVER;
        }else{
        	account.reg_uri = "sip:" +  IP_SERVER+":"+PORT_SERVER;
        }
        
        // Realm "*" and the Digest scheme are fixed values; the plain password text is stored in
        // data with datatype 0.
        account.realm = "*";
        account.username = getText(accountUserName).trim();
        account.data = getText(accountPassword);
        account.scheme = "Digest";
        account.datatype = 0;
        
        account.transport = 0;
        
        account.use_srtp = 0;
        
        if(serverId != "1"){
        	// The single proxy reuses the registrar's host and port and adds the transport=tls URI
        	// parameter.
        	account.proxies = new String[] { "sip:" + IP_SERVER+":"+PORT_SERVER + ";transport=tls" };
        }else{
        	account.proxies = new String[] { "sip:" +  IP_SERVER+":"+PORT_SERVER + ";transport=tls" };
        }
        
        return account;
    }

    @Override
    public boolean needRestart() {
        return false;
    }
}
