/*
 * Shows a web page in a WebView, under an optional header that holds a title and a back button.
 * onCreate reads the fragment arguments title, url, html and header into fields, and onCreateView
 * acts on them. It hides the header if asked, shows a progress dialog, and loads url if given,
 * otherwise the html string. It also installs a WebViewClient that keeps every link inside the
 * same view, shows the dialog again on each navigation and dismisses it when a page finishes. The
 * back button walks the WebView history first and only then leaves the screen.
 */
package com.gardalio.webtic2;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardalio.helper.Constants;
import com.gardalio.helper.DataManager;
import com.gardalio.helper.MyStateManager;

public class WebFragment extends Fragment {
    public WebView browser;

    private MyStateManager stateManager;

    private View rootView;
    private TextView title;
    private ActionBar actionBar;

    private RelativeLayout header;

    private boolean loaded = false;
    /**
     * Defaults to true, so the header is shown unless the arguments set "header" to false.
     */
    private Boolean haveHeader = true;
    private String pagetitle = "";
    private String pageurl = "";
    private String html = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each key is read only if it is present, so missing arguments keep the empty-string and
        // true defaults.
        if (getArguments() != null) {
            if (getArguments().containsKey("title"))
                pagetitle = getArguments().getString("title");

            if (getArguments().containsKey("url"))
                pageurl = getArguments().getString("url");

            if (getArguments().containsKey("html"))
                html = getArguments().getString("html");

            if (getArguments().containsKey("header"))
                haveHeader = getArguments().getBoolean("header");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_web, container, false);

        // Actionbar
        setHasOptionsMenu(false);
        getActivity().invalidateOptionsMenu();

        // Setup orientation for portrait mode
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Get State Manager
        stateManager = ( (DataManager) getActivity().getApplicationContext()).getStateManager();

        // back button
        ImageButton button = (ImageButton) rootView.findViewById(R.id.backBtn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the WebView has no history left, back leaves the screen: through the host's
                // onBackPressed when the host is a WebActivity, otherwise by popping the current
                // fragment from stateManager.
                if (browser != null && browser.canGoBack()) {
                    browser.goBack();
                } else {
                    if (getActivity() != null && getActivity() instanceof WebActivity) {
                        getActivity().onBackPressed();
                    } else {
                        stateManager.getCurFragment().popFragment();
                    }
                }
            }
        });

        // header
        header = (RelativeLayout) rootView.findViewById(R.id.header);
        if (!haveHeader) {
            header.setVisibility(View.GONE);
        }

        // WEBVIEW
        browser = (WebView) rootView.findViewById(R.id.webview);

        title = (TextView) rootView.findViewById(R.id.page_title);
        title.setText(pagetitle);

        // The dialog is not cancelable, so the user cannot dismiss it while a page loads. show()
        // is wrapped so that a failure to show the dialog does not stop the WebView setup below.
        final ProgressDialog pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage(getActivity().getString(R.string.Loading));
        pDialog.setIndeterminate(true);
        pDialog.setCancelable(false);
        try {
            pDialog.show();
        } catch(Exception e) {}

        try {
            browser.getSettings().setJavaScriptEnabled(true);
            browser.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            browser.getSettings().setLoadWithOverviewMode(true);
            browser.getSettings().setDomStorageEnabled(true);
            browser.getSettings().setSupportZoom(true);
            browser.getSettings().setUseWideViewPort(true);
            browser.getSettings().setPluginState(WebSettings.PluginState.ON);
            // url wins over html when both are given; if both are null or empty, nothing is
            // loaded.
            if (pageurl != null && !pageurl.equals("")) {
                browser.loadUrl(pageurl);

            } else if (html != null && !html.equals("")) {
                // With a base URL the HTML is taken as it is, not URL-decoded ("%" and "#" stay).
                browser.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            }
        } catch (Exception e) {
            if (Constants.DEBUG) Log.e("WebFragment",e.getLocalizedMessage());
        }

        browser.setWebViewClient(new WebViewClient() {
            // Returning true after loading the URL in the same view keeps every link inside this
            // WebView rather than passing it to another app, and each such navigation shows the
            // dialog again.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (pDialog != null) {
                    try {
                        pDialog.show();
                    } catch (Exception e) {}
                }
                view.loadUrl(url);
                return true;
            }

            // Fires for each finished page, so the dialog shown for a navigation is closed once
            // that page completes; any exception from dismissing it is swallowed.
            @Override
            public void onPageFinished(WebView view, String url) {
                if (pDialog != null) {
                    try {
                        // dismiss() lets the dialog's window go; later navigations show it again.
                        pDialog.dismiss();
                    } catch (Exception e) {}
                }
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Actionbar
        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // The action bar is null when the host activity has none. When it exists, it gets the
        // title layout and the same page title as the in-layout header.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setCustomView(R.layout.actionbar_title);
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#11476d")));
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

            // Requires actionbar_title to contain a TextView with the id actionBarTitle, or this
            // lookup returns null and setText throws.
            TextView actionBarTitle = (TextView) actionBar.getCustomView().findViewById(R.id.actionBarTitle);
            actionBarTitle.setText(pagetitle);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // destroy releases the WebView's resources; the null check covers the case where
        // onCreateView never ran.
        if (browser != null) browser.destroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
