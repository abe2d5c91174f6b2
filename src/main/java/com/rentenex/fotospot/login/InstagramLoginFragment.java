/*
 * Runs an OAuth authorization-code login inside a WebView. setUpWebView loads the authorize page
 * with a random state value, and AuthWebViewClient switches between the loading, error and page
 * layers. When the redirect address is reached, shouldOverrideUrlLoading checks code and state and
 * starts RetrieveAccessToken. That task posts the code to the token endpoint off the main thread,
 * then onPostExecute saves the token in private preferences and sends a local LoginBroadcast.
 * onDestroy cancels an exchange still running.
 */
package com.rentenex.fotospot.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.Toast;

import com.rentenex.fotospot.R;
import com.rentenex.fotospot.constants.Settings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;

import org.json.JSONObject;
import org.json.JSONTokener;

public class InstagramLoginFragment extends Fragment {

    private WebView webView;
    private FrameLayout loadingFl;
    private FrameLayout errorFl;
    private ImageButton errorbtn;
    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor sharedPrefEditor;
    /**
     * Key under which the token is saved in the pref_name preferences.
     */
    private static final String ACCESS_TOKEN = "access_token";
    private AuthWebViewClient.RetrieveAccessToken retrieveAccessTokenInstance;
    /**
     * Random value sent with the authorize request; the redirect's state must equal it before any
     * code is exchanged.
     */
    private String oauthState;
    /**
     * Base address from Settings, shared by the authorize page and the token endpoint.
     */
    private String instagramUrl;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login_fragment_intsagram, container, false);
        mSharedPreferences = getActivity().getSharedPreferences("pref_name", Context.MODE_PRIVATE);
        webView = (WebView) view.findViewById(R.id.login_webview);
        errorbtn = (ImageButton) view.findViewById(R.id.login_fragment_instagram_error_refresh_btn);
        errorFl = (FrameLayout) view.findViewById(R.id.login_fragment_instagram_error_fl);
        loadingFl = (FrameLayout) view.findViewById(R.id.login_fragment_instagram_loading_fl);
        // Retry reloads the page and shows the loading layer again; onPageFinished reveals the
        // WebView once the reload ends.
        errorbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.reload();
                webView.setVisibility(View.GONE);
                loadingFl.setVisibility(View.VISIBLE);
                errorFl.setVisibility(View.GONE);
            }
        });
        setUpWebView();
        return view;
    }

    private void setUpWebView() {
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebViewClient(new AuthWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        // 130 random bits printed in base 32 give at most 26 characters, since each digit carries
        // 5 bits.
        oauthState = new BigInteger(130, new SecureRandom()).toString(32);
        instagramUrl = Settings.getInstagramUrl(getActivity());
        // response_type=code makes the redirect carry a one-time code that must then be exchanged
        // for a token.
        webView.loadUrl(instagramUrl + "/oauth/authorize/?client_id=YOUR_CLIENT_ID&redirect_uri=http://redirect.example/&response_type=code&display=touch&scope=likes+comments+relationships&state=" + oauthState);
    }

    @Override
    public void onDestroy() {
        if (retrieveAccessTokenInstance != null) {
            retrieveAccessTokenInstance.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Keeps the visible layer in step with page loads and intercepts the redirect that ends the
     * login.
     */
    private class AuthWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // After a failed load the error layer stays in front.
            if (errorFl.getVisibility() != View.VISIBLE)
                webView.setVisibility(View.VISIBLE);
            loadingFl.setVisibility(View.GONE);
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            errorFl.setVisibility(View.VISIBLE);
            webView.setVisibility(View.GONE);
            loadingFl.setVisibility(View.GONE);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true for the redirect address keeps the WebView from loading it; every
            // other address returns false and loads normally. Example: a redirect with
            // ?code=abc&state=xyz starts the exchange only if xyz equals oauthState, while one
            // without a code gets the toast.
            boolean authComplete = false;
            if (url.startsWith("http://redirect.example/")) {
                Uri redirectUri = Uri.parse(url);
                String code = redirectUri.getQueryParameter("code");
                String state = redirectUri.getQueryParameter("state");
                if (code != null && oauthState != null && oauthState.equals(state)) {
                    // execute returns the task typed as AsyncTask, so it is cast back to keep a
                    // handle for onDestroy.
                    retrieveAccessTokenInstance = (RetrieveAccessToken) new RetrieveAccessToken().execute(code);
                } else {
                    Toast.makeText(getActivity(), "Error please restart the app.", Toast.LENGTH_SHORT).show();
                }
                authComplete = true;
            }
            return authComplete;
        }

        /**
         * Joins the lines with no separators, which is harmless for a JSON body; a null stream
         * gives an empty string.
         */
        private String streamToString(InputStream inputStream) throws IOException {
            String text = "";
            if (inputStream != null) {
                StringBuilder builder = new StringBuilder();
                /**
                 * Wrap the input stream passing it to an InputStreamReader
                 * and wrapping it with a BufferReader
                 */
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        builder.append(line);
                    }
                    reader.close();
                } finally {
                    inputStream.close();
                }
                text = builder.toString();
            }
            return text;
        }

        /**
         * Exchanges the code passed to execute for an access token; the result is the token, or an
         * empty string on any failure.
         */
        class RetrieveAccessToken extends AsyncTask<String, Void, String> {

            @Override
            protected String doInBackground(String... strings) {
                String jsonResponse = "";
                HttpURLConnection urlConnection = null;
                try {
                    URL url = new URL(instagramUrl + "/oauth/access_token");

                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);

                    // The body is form-encoded, with the code appended exactly as received from
                    // the redirect.
                    OutputStreamWriter writer = new OutputStreamWriter(urlConnection.getOutputStream());
                    String request = "client_id=YOUR_CLIENT_ID"
                            + "&client_secret=YOUR_CLIENT_SECRET"
                            + "&grant_type=authorization_code"
                            + "&redirect_uri=http://redirect.example/"
                            + "&code=" + strings[0];

                    writer.write(request);
                    writer.flush();
                    writer.close();

                    String inputLine = streamToString(urlConnection.getInputStream());
                    // A reply that is not a JSON object fails the cast, and one without
                    // access_token makes getString throw; both are caught and leave jsonResponse
                    // empty.
                    JSONObject res = (JSONObject) new JSONTokener(inputLine).nextValue();
                    jsonResponse = res.getString("access_token");
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // A refused exchange lands in the catch, so its connection is released here too.
                    if (urlConnection != null)
                        urlConnection.disconnect();
                }
                return jsonResponse;
            }

            @Override
            protected void onPostExecute(String accessToken) {
                // An empty string is how doInBackground reports failure.
                if (accessToken.equals("")) {
                    Toast.makeText(getActivity(), "Error please restart the app.", Toast.LENGTH_SHORT).show();
                } else {
                    sharedPrefEditor = mSharedPreferences.edit();
                    sharedPrefEditor.putString(ACCESS_TOKEN, accessToken);
                    sharedPrefEditor.apply();
                    // LoginActivity registers a receiver for this action and moves its pager when
                    // the message contains Success.
                    Intent intent = new Intent("LoginBroadcast");
                    intent.putExtra("message", "Success");
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                }
            }
        }
    }
}
