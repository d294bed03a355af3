package com.solrodor.helpers;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * The app's dialogs, as support DialogFragments so they survive recreation of their screen.
 */
public class Dialogs {

    /**
     * Shows a message written in HTML in a web view of the given size in pixels, with a close button.
     */
    public static class HtmlDialog extends DialogFragment {
        private String html;
        private int width;
        private int height;

        public HtmlDialog setHtml(String html, int width, int height) {
            this.html = html;
            this.width = width;
            this.height = height;
            return this;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            WebView webView = new WebView(getActivity());
            webView.setLayoutParams(new ViewGroup.LayoutParams(width, height));
            webView.loadDataWithBaseURL(null, html == null ? "" : html, "text/html", "utf-8", null);
            return new AlertDialog.Builder(getActivity())
                    .setView(webView)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
    }
}
