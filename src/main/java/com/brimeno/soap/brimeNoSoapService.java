/*
 * Calls an HTTPS authentication service on ServerConfigrations.MAIN_SERVER, port 8443, for four
 * operations: requesting a code, verifying it, uploading a contact list and fetching a friends
 * list. Each operation has a blocking method that returns the reply, or "" or null on failure.
 * Each also has an Async twin that runs the blocking method inside an AsyncTask and passes
 * StartedRequest, EndedRequest and FinishedRequest to eventHandler. Errors reach eventHandler
 * through FinishedRequestWithException from inside the blocking call. Query strings and form
 * bodies are URL-encoded as UTF-8, and every reply is read whole by readHttpInputStreamToString.
 * The shorter overloads pass null for httpHeaders and delegate to the longer ones.
 */
package com.brimeno.soap;

import com.brimeno.utils.ServerConfigrations;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.brimeno.ui.SslCertificateClass;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.HeaderProperty;

public class brimeNoSoapService {
  protected String requestClientResponse;
  protected Vectorcontacts resultVariable;
  public WS_Enums.SoapProtocolVersion soapVersion;
  /**
   * Each request method replaces this with a new SslCertificateClass when it starts, so it holds
   * the instance made by the most recent call.
   */
  private SslCertificateClass sslCert;
  public String NAMESPACE = "http://webservice.messenger.example/";
  public String url = "http://" + ServerConfigrations.MAIN_SERVER + ":8080/Webservice/messenger";
  /**
   * Held in milliseconds, so the default 60000 is 60 seconds; setTimeOut takes seconds and stores
   * them here multiplied by 1000.
   */
  public int timeOut = 60000;
  InputStream in = null;
  /**
   * The Async methods' tasks call this without a null check, so it must be set before those tasks
   * run. The blocking methods report exceptions to it only when it is non-null.
   */
  public IBrimeNoSoapEvents eventHandler;

  /// <summary>
  /// Constructor for soap service reference
  /// </summary>
  public brimeNoSoapService() {}

  /// <summary>
  /// Constructor for soap service reference using an event handler
  /// </summary>
  /// <param name="EventHandler">handler receiving the request events</param>
  public brimeNoSoapService(IBrimeNoSoapEvents EventHandler) {
    this.eventHandler = EventHandler;
  }

  public brimeNoSoapService(
      final IBrimeNoSoapEvents EventHandler, final String SoapURL) {
    this.eventHandler = EventHandler;
    // Replaces the default url, which is built from MAIN_SERVER on port 8080.
    this.url = SoapURL;
  }

  public brimeNoSoapService(
      final IBrimeNoSoapEvents EventHandler,
      final String SoapURL,
      final int TimeOutInSecond) {
    this.eventHandler = EventHandler;
    this.url = SoapURL;
    // Goes through setTimeOut, so the argument is in seconds: 45 becomes 45000 ms.
    this.setTimeOut(TimeOutInSecond);
  }

  /// <summary>
  /// Method to set soap service timeout
  /// </summary>
  /// <param name="timeout">int variable containing timeout in seconds</param>
  public void setTimeOut(final int timeout) {
    // The int multiplication wraps for arguments above 2147483 seconds, giving a negative or wrong
    // value.
    timeOut = timeout * 1000;
  }

  /// <summary>
  /// Method to set soap service Url
  /// </summary>
  /// <param name="soap_url">string variable containing soap service reference
  /// Url</param>
  public void setUrl(final String soap_url) {
    this.url = soap_url;
  }

  public void requestCodeOnSMSAsync(
      final Context context,
      final String userName,
      final String password,
      final String number,
      final String mail,
      final String serverid)
      throws Exception {
    // Only this overload checks the handler. The overload taking httpHeaders starts the task
    // directly, and its onPreExecute calls eventHandler at once.
    if (this.eventHandler == null) {
      throw new Exception("Async Methods Requires IWsdl2CodeEvents");
    } else this.requestCodeOnSMSAsync(
        context, userName, password, number, mail, serverid, null);
  }

  public void requestCodeOnSMSAsync(
      final Context context,
      final String userName,
      final String password,
      final String number,
      final String mail,
      final String serverid,
      final List<HeaderProperty> httpHeaders)
      throws Exception {
    // onPreExecute and onPostExecute run on the UI thread and doInBackground runs on a worker
    // thread. StartedRequest and EndedRequest therefore arrive on the UI thread, while any
    // FinishedRequestWithException raised inside requestCodeOnSMS comes from the worker thread.
    AsyncTask<Void, Void, String> task =
        new AsyncTask<Void, Void, String>() {
          public void onPreExecute() {
            eventHandler.StartedRequest();
          }

          protected String doInBackground(Void... unused) {
            return requestCodeOnSMS(
                context,
                userName,
                password,
                number,
                mail,
                serverid,
                httpHeaders);
          }

          public void onPostExecute(String result) {
            eventHandler.EndedRequest();
            // requestCodeOnSMS returns "" on HTTP or I/O failure, so FinishedRequest still fires
            // with "" after FinishedRequestWithException.
            if (result != null) {
              eventHandler.FinishedRequest("requestCodeOnSMS", result);
            }
          }
        };
    // Returns immediately, and the result arrives through eventHandler. Since API 11, execute()
    // runs tasks one at a time on a shared serial executor, so several Async calls queue behind
    // each other.
    task.execute();
  }

  /**
   * <p>
   * Method for requestCodeOnSMS
   * </p>
   * @param context type Context Application context argument to request code
   * 					on sms
   * @param userName type String for credential userName
   * @param password type String for credential password
   * @return String value containing method output
   */
  public String requestCodeOnSMS(
      final Context context,
      final String userName,
      final String password,
      final String number,
      final String mail,
      final String serverid) {
    return requestCodeOnSMS(
        context, userName, password, number, mail, serverid, null);
  }

  public String requestCodeOnSMS(
      final Context context,
      final String userName,
      final String password,
      final String number,
      final String mail,
      final String serverid,
      final List<HeaderProperty> httpHeaders) {
    HttpURLConnection con = null;
    try {
      sslCert = new SslCertificateClass();
      String paramsCodeonSms = "type=rc";

      // Builds the query string by hand. With userName "a b" and serverid "7" the string is
      // "type=rc&m=a+b&re=android&sid=7", because URLEncoder turns a space into "+".
      String params =
          paramsCodeonSms
              + "&m="
              + URLEncoder.encode(userName, "UTF-8")
              + "&re=android&sid="
              + URLEncoder.encode(serverid, "UTF-8");
      // The parameters travel in the URL even though the method is POST; this method writes no
      // request body.
      String urlstr =
          "https://" + ServerConfigrations.MAIN_SERVER + ":8443/Authentication/AuthenticationService?"
              + params;
      URL myurl = new URL(urlstr);
      // openConnection does not connect yet. The request goes out when getResponseCode is first
      // called below, so every property and timeout has to be set before that call.
      con = (HttpURLConnection) myurl.openConnection();
      con.setRequestProperty("user-agent", "android");
      con.setRequestProperty("autherization", "AUTHORIZATION_PLACEHOLDER");
      con.setReadTimeout(30000);
      con.setConnectTimeout(30000);
      con.setRequestMethod("POST");
      con.setDoInput(true);
      con.setDoOutput(true);
      if (con != null) {
        try {
          // Any status other than 200, including other 2xx codes such as 204, becomes an
          // IOException carrying the status message. The inner catch then handles it the same way
          // as a read failure.
          if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException(con.getResponseMessage());
          }
          // There is data to have a read
          String response = readHttpInputStreamToString(con);
          // Logs the full reply at error level.
          Log.e("requestCodeonSms response", "" + response);

          return response;
        } catch (IOException ex) {
          ex.printStackTrace();

          if (eventHandler != null) {
            eventHandler.FinishedRequestWithException(ex);
          }
        }
      }
      // Reached only after the inner catch. The caller gets "" rather than null, so an error can
      // be told apart from an empty reply only through FinishedRequestWithException.
      return "";
    } catch (final ClientProtocolException e) {

      if (eventHandler != null) {
        eventHandler.FinishedRequestWithException(e);
      }

    } catch (final IOException e) {
      if (eventHandler != null) {
        eventHandler.FinishedRequestWithException(e);
      }

    } finally {
      // Runs on every exit path, including the return inside the try, so the connection is
      // released only after the body has been read.
      con.disconnect();
    }

    return "";
  }

  /// <summary>
  /// Method for asynchronous webmethod call verifyCode
  /// this method is calling verifyCode web method asynchronously
  /// with same method arguments
  /// it is calling it only if an EventHandler is provided
  /// </summary>
  public void verifyCodeAsync(
      final Context context,
      final String userName,
      final String verifyCode,
      final String serverId)
      throws Exception {
    // Same handler guard as requestCodeOnSMSAsync; the overload taking httpHeaders has no such
    // guard.
    if (this.eventHandler == null) {
      throw new Exception("Async Methods Requires IBrimeNoSoapEvents");
    } else this.verifyCodeAsync(
        context, userName, verifyCode, null, serverId);
  }

  /// <summary>
  /// Method for asynchronous webmethod call verifyCode
  /// this method is calling verifyCode web method asynchronously
  /// with same method arguments
  /// </summary>
  public void verifyCodeAsync(
      final Context context,
      final String userName,
      final String verifyCode,
      final List<HeaderProperty> httpHeaders,
      final String serverId)
      throws Exception {
    AsyncTask<Void, Void, String> task =
        new AsyncTask<Void, Void, String>() {
          public void onPreExecute() {
            eventHandler.StartedRequest();
          }

          protected String doInBackground(Void... unused) {
            return verifyCode(
                context,
                userName,
                verifyCode,
                httpHeaders,
                serverId);
          }

          // A failed verifyCode returns "" rather than null, so FinishedRequest still fires after
          // FinishedRequestWithException.
          public void onPostExecute(String result) {
            eventHandler.EndedRequest();
            if (result != null) {
              eventHandler.FinishedRequest("verifyCode", result);
            }
          }
        };
    task.execute();
  }

  /// <summary>
  /// Method for verifyCode</summary>
  /// <returns>String value containing method output</returns>
  public String verifyCode(
      final Context context,
      final String userName,
      final String verifyCode,
      final String serverId) {
    return verifyCode(
        context, userName, verifyCode, null, serverId);
  }

  /// <summary>
  /// Method for verifyCode</summary>
  /// <returns>String value containing method output</returns>
  public String verifyCode(
      final Context context,
      final String userName,
      final String verifycode,
      final List<HeaderProperty> httpHeaders,
      final String serverId) {
    HttpURLConnection con = null;

    try {
      sslCert = new SslCertificateClass();

      String paramsVerify = "type=vcsc";

      // trim removes surrounding whitespace only from the code, so " 1234 " is sent as co=1234.
      // For userName "a@b" and serverId "7", the query is type=vcsc&co=1234&m=a%40b&sid=7.
      String params =
          paramsVerify
              + "&co="
              + URLEncoder.encode(verifycode.trim(), "UTF-8")
              + "&m="
              + URLEncoder.encode(userName, "UTF-8")
              + "&sid="
              + URLEncoder.encode(serverId, "UTF-8");
      String urlstr =
          "https://" + ServerConfigrations.MAIN_SERVER + ":8443/Authentication/AuthenticationService?"
              + params;
      URL myurl = new URL(urlstr);
      con = (HttpURLConnection) myurl.openConnection();
      con.setRequestProperty("user-agent", "android");
      con.setRequestProperty("autherization", "AUTHORIZATION_PLACEHOLDER");
      // The method and timeouts are set in a different order than in requestCodeOnSMS, which is
      // harmless as long as all of them come before getResponseCode connects.
      con.setRequestMethod("POST");
      con.setReadTimeout(30000);
      con.setConnectTimeout(30000);
      con.setDoInput(true);
      con.setDoOutput(true);

      if (con != null) {
        try {
          if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException(con.getResponseMessage());
          }
          // There is data to have a read
          String response = readHttpInputStreamToString(con);
          Log.e("Verify Code response", "" + response);

          return response;
        } catch (IOException ex) {
          ex.printStackTrace();
          if (eventHandler != null) {
            eventHandler.FinishedRequestWithException(ex);
          }
        }
      }

      // As in requestCodeOnSMS, an HTTP or read failure leads here and yields "" after the handler
      // has been told.
      return "";
    } catch (final ClientProtocolException e) {
      if (eventHandler != null) {
        eventHandler.FinishedRequestWithException(e);
      }

    } catch (final IOException e) {
      if (eventHandler != null) {
        eventHandler.FinishedRequestWithException(e);
      }

    } finally {
      con.disconnect();
    }

    return "";
  }

  /// <summary>
  /// Method for asynchronous webmethod call setContactList
  /// this method is calling setContactList web method asynchronously
  /// with same method arguments
  /// it is calling it only if an EventHandler is provided
  /// </summary>
  public void setContactListAsync(
      final Context context,
      final String customerID,
      final Vectorcontacts contactList,
      final String countryCode,
      final String encryptedToken)
      throws Exception {
    // Same guard; the six-argument overload relies on eventHandler being set.
    if (this.eventHandler == null) {
      throw new Exception("Async Methods Requires IBrimeNoSoapEvents");
    } else this.setContactListAsync(
        context, customerID, contactList, countryCode, encryptedToken, null);
  }

  /// <summary>
  /// Method for asynchronous webmethod call setContactList
  /// this method is calling setContactList web method asynchronously
  /// with same method arguments
  /// </summary>
  public void setContactListAsync(
      final Context context,
      final String customerID,
      final Vectorcontacts contactList,
      final String countryCode,
      final String encryptedToken,
      final List<HeaderProperty> httpHeaders)
      throws Exception {
    AsyncTask<Void, Void, String> task =
        new AsyncTask<Void, Void, String>() {
          public void onPreExecute() {
            eventHandler.StartedRequest();
          }

          protected String doInBackground(Void... unused) {
            return setContactList(
                context,
                customerID,
                contactList,
                countryCode,
                encryptedToken,
                httpHeaders);
          }

          public void onPostExecute(String result) {
            eventHandler.EndedRequest();
            if (result != null) {
              eventHandler.FinishedRequest("setContactList", result);
            }
          }
        };
    task.execute();
  }

  /// <summary>
  /// Method for setContactList</summary>
  /// <returns>String value containing method output</returns>
  public String setContactList(
      final Context context,
      final String customerID,
      final Vectorcontacts contactList,
      final String countryCode,
      final String encryptedToken) {
    return setContactList(
        context, customerID, contactList, countryCode, encryptedToken, null);
  }

  /// <summary>
  /// Method for setContactList</summary>
  /// <returns>String value containing method output</returns>
  public String setContactList(
      final Context context,
      final String customerID,
      final Vectorcontacts contactList,
      final String countryCode,
      final String encryptedToken,
      final List<HeaderProperty> httpHeaders) {

    HttpURLConnection con = null;
    try {
      Log.e("Contactlist", "called");
      sslCert = new SslCertificateClass();
      // convert vector to jsonArray
      List<NameValuePair> nvp = new ArrayList<NameValuePair>(3);
      // nvp holds the three form fields in send order: cc, type, then contactlist. The initial
      // capacity of 3 matches that count.
      nvp.add(new BasicNameValuePair("cc", countryCode));
      nvp.add(new BasicNameValuePair("type", "scl"));
      JSONArray jsonContactArray = new JSONArray();
      // Each contact becomes a JSON object whose name is a single space and whose number is copied
      // from the list entry. An empty contactList produces "[]".
      for (int i = 0; i < contactList.size(); i++) {
        JSONObject tempJsonContactObject = new JSONObject();
        tempJsonContactObject.put("name", " ");
        tempJsonContactObject.put("number", contactList.get(i).number);
        jsonContactArray.put(tempJsonContactObject);
      }
      // The array is turned into text and then URL-encoded again by getQuery, so brackets, braces
      // and quotes arrive percent-encoded; for example, "[" is sent as %5B.
      nvp.add(new BasicNameValuePair("contactlist", jsonContactArray.toString()));
      // converting to json ends
      String urlstr =
          "https://" + ServerConfigrations.MAIN_SERVER + ":8443/Authentication/AuthenticationService";
      URL myurl = new URL(urlstr);

      con = (HttpURLConnection) myurl.openConnection();
      con.setRequestProperty("user-agent", "android");
      con.setRequestProperty("autherization", "AUTHORIZATION_PLACEHOLDER");
      // Here the caller is identified by the token header, and the parameters go in the body
      // instead of the URL.
      con.setRequestProperty("token", encryptedToken);
      con.setRequestMethod("POST");
      con.setDoInput(true);
      con.setDoOutput(true);
      // write the form-encoded parameters as the request body

      OutputStream os = con.getOutputStream();
      // Asking for the output stream opens the connection, so the request method and all
      // properties must already be set. The body must be fully written and closed before
      // getResponseCode reads the reply.
      BufferedWriter writer = new BufferedWriter(
        new OutputStreamWriter(os, "UTF-8"));
      writer.write(getQuery(nvp));
      writer.flush();
      writer.close();
      os.close();

      if (con != null) {
        try {
          // Same 200-only rule as the other requests; the body has already been sent by this
          // point.
          if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException(con.getResponseMessage());
          }
          // There is data to have a read
          String response = readHttpInputStreamToString(con);

          Log.e("SetContactlist response", "" + response);

          return response;
        } catch (IOException ex) {
          // A non-200 status or read failure is reported to eventHandler, where one is set. The
          // method then returns "".
          ex.printStackTrace();
          if (eventHandler != null) {
            eventHandler.FinishedRequestWithException(ex);
          }
        }
      }
    } catch (ClientProtocolException e) {
      if (eventHandler != null) {
        eventHandler.FinishedRequestWithException(e);
      }
      e.printStackTrace();
    } catch (IOException e) {
      if (eventHandler != null) {
        eventHandler.FinishedRequestWithException(e);
      }
      e.printStackTrace();
    } catch (JSONException e) {
      if (eventHandler != null) {
        eventHandler.FinishedRequestWithException(e);
      }
      e.printStackTrace();
    } finally {
      // Also runs after the early return of the response.
      con.disconnect();
    }

    return "";
  }

  public void getFriendsListAsync(
      final Context context, final String encryptedToken) throws Exception {
    if (this.eventHandler == null) {
      throw new Exception("Async Methods Requires IBrimeNoSoapEvents");
    } else this.getFriendsListAsync(context, encryptedToken, null);
  }

  public void getFriendsListAsync(
      final Context context,
      final String encryptedToken,
      final List<HeaderProperty> httpHeaders)
      throws Exception {
    // Typed on Vectorcontacts, so FinishedRequest receives the parsed list object instead of a
    // String.
    AsyncTask<Void, Void, Vectorcontacts> task =
        new AsyncTask<Void, Void, Vectorcontacts>() {
          public void onPreExecute() {
            eventHandler.StartedRequest();
          }

          protected Vectorcontacts doInBackground(Void... unused) {
            return getFriendsList(context, encryptedToken, httpHeaders);
          }

          public void onPostExecute(Vectorcontacts result) {
            eventHandler.EndedRequest();
            // A failed getFriendsList returns null, which skips FinishedRequest. The caller then
            // learns of the failure only through FinishedRequestWithException.
            if (result != null) {
              eventHandler.FinishedRequest("getFriendsList", result);
            }
          }
        };
    task.execute();
  }

  /// <summary>
  /// Method for getFriendsList</summary>
  /// <param name="encryptedToken">type String</param>
  /// <returns>Vectorcontacts value containing method output</returns>
  public Vectorcontacts getFriendsList(
      final Context context, final String encryptedToken) {
    return getFriendsList(context, encryptedToken, null);
  }

  /// <summary>
  /// Method for getFriendsList</summary>
  /// <param name="encryptedToken">type String</param>
  /// <returns>Vectorcontacts value containing method output</returns>
  public Vectorcontacts getFriendsList(
      final Context context,
      final String encryptedToken,
      final List<HeaderProperty> httpHeaders) {
    HttpURLConnection con = null;
    try {
      Vectorcontacts contactsList;
      sslCert = new SslCertificateClass();
      String paramsContact = "type=gcl";
      // Only the operation type goes in the query; the caller is identified by the token header.
      String urlstr =
          "https://" + ServerConfigrations.MAIN_SERVER + ":8443/Authentication/AuthenticationService?" +
          paramsContact;
      URL myurl = new URL(urlstr);
      con = (HttpURLConnection) myurl.openConnection();
      con.setRequestProperty("user-agent", "android");
      con.setRequestProperty("autherization", "AUTHORIZATION_PLACEHOLDER");
      con.setRequestProperty("token", encryptedToken);
      con.setRequestMethod("POST");
      con.setDoInput(true);
      con.setDoOutput(true);

      if (con != null) {
        try {

          if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException(con.getResponseMessage());
          }
          // There is data to have a read
          String response = readHttpInputStreamToString(con);
          // Expects the body to be a JSON array of objects, each with name and number fields. A
          // body of [{"name":"A","number":"5"}] gives one contacts entry. "[]" gives an empty but
          // non-null Vectorcontacts, which still triggers FinishedRequest. A body that is not an
          // array, or an entry missing a field, throws a JSONException that is caught below.
          JSONArray jsonArray = new JSONArray(response);
          contactsList = new Vectorcontacts();
          for (int i=0; i<jsonArray.length(); i++) {
            JSONObject contactJson = jsonArray.getJSONObject(i);
            contacts contact = new contacts();
            contact.name = contactJson.getString("name");
            contact.number = contactJson.getString("number");
            contactsList.add(contact);
          }

          return contactsList;
        } catch (IOException ex) {
          // A non-200 status or read failure is reported to eventHandler, where one is set; the
          // method falls through to return null.
          ex.printStackTrace();
          if (eventHandler != null) {
            eventHandler.FinishedRequestWithException(ex);
          }
        }
      }

    } catch (ClientProtocolException e) {
      if (eventHandler != null) {
        eventHandler.FinishedRequestWithException(e);
      }
      e.printStackTrace();
    } catch (IOException e) {
      if (eventHandler != null) {
        eventHandler.FinishedRequestWithException(e);
      }
      e.printStackTrace();
    } catch (JSONException e) {
      if (eventHandler != null) {
        eventHandler.FinishedRequestWithException(e);
      }
      e.printStackTrace();
    } finally {
      con.disconnect();
    }

    // Every failure path ends here with null, while success returns from inside the try.
    return null;
  }

  /**
   * Reads the whole response body, joining lines with no separator, so "a\nb" becomes "ab".
   * Decoding uses the platform default charset. A failure while reading is thrown to the caller.
   */
  private String readHttpInputStreamToString(HttpURLConnection connection) throws IOException {
    String result = null;
    StringBuffer sb = new StringBuffer();
    InputStream is = null;

    try {
      is = new BufferedInputStream(connection.getInputStream());
      BufferedReader br = new BufferedReader(new InputStreamReader(is));
      String inputLine = "";
      // readLine strips \n, \r and \r\n terminators, which is why the lines end up joined with
      // nothing between them.
      while ((inputLine = br.readLine()) != null) {
        sb.append(inputLine);
      }
      result = sb.toString();
    } finally {
      // is stays null only when getInputStream itself threw. In that case nothing is closed and
      // the exception propagates to the request method's inner catch.
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
          // closing failures are ignored
        }
      }
    }
    return result;
  }

  /**
   * Form-encodes name/value pairs for the request body. UTF-8 support is required of every Java
   * platform, so the declared UnsupportedEncodingException is not expected in practice.
   */
  private String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException
   {
        StringBuilder result = new StringBuilder();
        // first suppresses the "&" before the first pair, and an empty list returns "". The pairs
        // (cc, "+1") and (type, "scl") become "cc=%2B1&type=scl", because URLEncoder turns "+"
        // into %2B and a space into "+".
        boolean first = true;
        for (NameValuePair pair : params)
        {
            if (first)
                first = false;
            else
                result.append("&");
            result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }
        return result.toString();
    }

}
