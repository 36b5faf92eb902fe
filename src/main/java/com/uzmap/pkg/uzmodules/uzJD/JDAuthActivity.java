/*
 * Runs a JD OAuth authorization-code sign-in inside a WebView. onCreate reads the key, secret,
 * redirect URI and navigation colour from the "JDAuth" bundle, loads the authorize URL and watches
 * each navigation for one that starts with the redirect URI. When one does, getToken takes its
 * code and, on a background thread, posts it with the client credentials to the token endpoint
 * through post, with every form value passed through encode. The raw response body, or an
 * exception message flagged by isException, becomes the RESULT_OK result, which is set on the UI
 * thread just before the activity finishes.
 */
package com.uzmap.pkg.uzmodules.uzJD;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.n12782346.ihj.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

/**
 * Shows JD's OAuth authorize page; once the page redirects to the redirect URI, exchanges the code
 * for a token and hands the answer back to UzJD as the result.
 */
public class JDAuthActivity extends Activity {

    // JD's OAuth address; the system property jd.oauth.url points it elsewhere.
    private static final String OAUTH_URL = "https://oauth.jd.com";

    /**
     * All four are assigned in onCreate before the WebView can navigate, so getToken's thread only
     * ever reads values that are already set.
     */
    private String oauthUrl, appKey, appSecret, redirectUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mo_jd_activity_jd_auth);
        // The starting intent must carry a "JDAuth" bundle; without one, bundle is null and the
        // reads below throw NullPointerException.
        Bundle bundle = getIntent().getBundleExtra("JDAuth");
        appKey = bundle.getString("JDOptionAppKey");
        appSecret = bundle.getString("JDOptionAppSecret");
        redirectUri = bundle.getString("JDOptionAppRedirectUri");
        // This is read once per activity, and both the authorize and the token request use it, so
        // the two always go to the same server.
        oauthUrl = System.getProperty("jd.oauth.url", OAUTH_URL);

        // getInt gives 0, which is transparent, when the key (spelled as it stands) is absent.
        findViewById(R.id.navigation).setBackgroundColor(bundle.getInt("NavaigationColor"));
        // Going back finishes with no result, so UzJD calls nothing back.
        findViewById(R.id.tv_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        WebView webView = findViewById(R.id.wv_auth);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A matching URL is returned as handled, so the WebView never loads the callback
                // page. If redirectUri is empty, every URL matches.
                if (url.startsWith(redirectUri)) {
                    // For ".../callback?code=ab12&state=x" this yields "ab12"; with no code
                    // parameter it is null, and encode turns that into an empty value.
                    getToken(Uri.parse(url).getQueryParameter("code"));
                    return true;
                }
                return false;
            }
        });
        webView.loadUrl(oauthUrl + "/oauth/authorize?response_type=code&client_id=" + encode(appKey)
                + "&redirect_uri=" + encode(redirectUri) + "&state=" + UUID.randomUUID());
    }

    private void getToken(final String code) {
        // Android forbids network access on the main thread, so the exchange runs on its own
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Intent data = new Intent();
                try {
                    // The body is passed on unparsed, so an error JSON that JD sends with HTTP 200
                    // also arrives without isException.
                    data.putExtra("result", post(oauthUrl + "/oauth/token",
                            "grant_type=authorization_code&client_id=" + encode(appKey)
                                    + "&client_secret=" + encode(appSecret)
                                    + "&redirect_uri=" + encode(redirectUri) + "&code=" + encode(code)));
                } catch (Exception e) {
                    // Covers refused connections and HTTP error statuses alike; the message may be
                    // null.
                    data.putExtra("isException", true);
                    data.putExtra("result", e.getMessage());
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // setResult must come before finish, or the caller gets no data. The
                        // result is RESULT_OK even on failure, so only isException tells the two
                        // apart.
                        setResult(RESULT_OK, data);
                        finish();
                    }
                });
            }
        }).start();
    }

    private static String post(String url, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            // getOutputStream needs doOutput set; the Content-Type header lets the server parse
            // the body as form fields.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
            // For a status of 400 or above, getInputStream throws, so such answers reach
            // getToken's catch instead of being returned.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream; it cannot return 0 here because the buffer
            // is not empty.
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
