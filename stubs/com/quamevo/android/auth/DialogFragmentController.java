// Part of the stand-in OAuth helper (see OAuthManager): shows the authorisation page in a dialog
// whose WebView has the id android.R.id.primary, and reports the page's redirect to the app.
package com.quamevo.android.auth;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.io.IOException;

public abstract class DialogFragmentController {

    private static final String DIALOG_TAG = "oauth_dialog";

    private final FragmentManager fragmentManager;
    private final boolean fullScreen;
    private final boolean horizontalProgress;
    private final boolean hideFullScreenTitle;
    private RedirectListener listener;
    private String redirectUri;
    private OAuthDialogFragment dialog;

    public DialogFragmentController(FragmentManager fragmentManager, boolean fullScreen,
                                    boolean horizontalProgress, boolean hideFullScreenTitle) {
        this.fragmentManager = fragmentManager;
        this.fullScreen = fullScreen;
        this.horizontalProgress = horizontalProgress;
        this.hideFullScreenTitle = hideFullScreenTitle;
    }

    /** The page the service sends the user to when done; reaching it ends the dialog. */
    public abstract String getRedirectUri() throws IOException;

    public abstract boolean isJavascriptEnabledForWebView();

    public abstract boolean disableWebViewCache();

    public abstract boolean removePreviousCookie();

    /** Told of the page's loading progress; returning false leaves showing it to the dialog. */
    public abstract boolean setProgressShown(String url, View view, int newProgress);

    interface RedirectListener {
        void onRedirect(String url);

        void onCancel();
    }

    /** Opens url in the dialog, replacing any dialog shown before; call on the main thread. */
    void show(String url, String redirectUri, RedirectListener listener) {
        this.redirectUri = redirectUri;
        this.listener = listener;
        FragmentTransactionCompat transaction = new FragmentTransactionCompat(fragmentManager.beginTransaction());
        Fragment previous = fragmentManager.findFragmentByTag(DIALOG_TAG);
        if (previous != null) {
            transaction.remove(new FragmentCompat(previous));
        }
        dialog = new OAuthDialogFragment();
        dialog.controller = this;
        dialog.url = url;
        dialog.show((FragmentTransaction) transaction.getFragmentTransaction(), DIALOG_TAG);
    }

    private boolean redirected(String url) {
        if (listener == null || url == null || !url.startsWith(redirectUri)) {
            return false;
        }
        RedirectListener done = listener;
        listener = null;
        dialog.dismissAllowingStateLoss();
        done.onRedirect(url);
        return true;
    }

    private void cancelled() {
        RedirectListener done = listener;
        listener = null;
        if (done != null) {
            done.onCancel();
        }
    }

    public static class OAuthDialogFragment extends DialogFragment {

        DialogFragmentController controller;
        String url;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (controller == null) {
                // Brought back after the process died: nobody waits for the answer any more.
                new Handler(Looper.getMainLooper()).post(this::dismissAllowingStateLoss);
                return new Dialog(getActivity());
            }
            int theme = !controller.fullScreen ? 0 : controller.hideFullScreenTitle
                    ? android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen
                    : android.R.style.Theme_DeviceDefault_Light;
            return theme == 0 ? new Dialog(getActivity()) : new Dialog(getActivity(), theme);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            if (controller == null) {
                return null;
            }
            final FrameLayout root = new FrameLayout(getActivity());
            final WebView webView = new WebView(getActivity());
            webView.setId(android.R.id.primary);
            root.addView(webView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            final ProgressBar progress = controller.horizontalProgress
                    ? new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleHorizontal)
                    : new ProgressBar(getActivity());
            progress.setVisibility(View.GONE);
            root.addView(progress, new FrameLayout.LayoutParams(
                    controller.horizontalProgress ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    controller.horizontalProgress ? Gravity.TOP : Gravity.CENTER));

            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(controller.isJavascriptEnabledForWebView());
            if (controller.disableWebViewCache()) {
                settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                webView.clearCache(true);
            }
            if (controller.removePreviousCookie()) {
                CookieManager.getInstance().removeAllCookies(null);
            }
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return controller.redirected(url);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    if (controller.redirected(url)) {
                        view.stopLoading();
                    }
                }
            });
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    boolean shown = controller.setProgressShown(view.getUrl(), root, newProgress);
                    progress.setVisibility(!shown && newProgress < 100 ? View.VISIBLE : View.GONE);
                    progress.setProgress(newProgress);
                }
            });
            webView.loadUrl(url);
            return root;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            if (controller != null) {
                controller.cancelled();
            }
        }
    }
}
