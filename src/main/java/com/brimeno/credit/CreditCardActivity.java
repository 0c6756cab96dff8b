/*
 * Loads the URL from the "string_url" intent extra into a web view with JavaScript turned on.
 */
package com.brimeno.credit;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.wt.hiapp.R;

/** Shows the payment gateway page given in the "string_url" extra. */
public class CreditCardActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.core_credit_card);
        WebView webView = (WebView) findViewById(R.id.core_credit_card_web);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps links the page follows inside this view instead of passing
        // them to a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("string_url"));
    }
}
