package com.solrodor.helpers;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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

    /**
     * What the user chose in a dialog.
     */
    public interface DialogDelegate {
        void onOk();

        void onCancel();
    }

    /**
     * A title and a message with an OK button; the delegate, when set, hears OK or a cancel.
     */
    public static class OkDialog extends DialogFragment {
        public DialogDelegate delegate;
        private String title;
        private String message;
        boolean showCancel;

        public OkDialog setMessage(String title, String message) {
            this.title = title;
            this.message = message;
            return this;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (delegate != null) {
                                delegate.onOk();
                            }
                        }
                    });
            if (showCancel) {
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (delegate != null) {
                            delegate.onCancel();
                        }
                    }
                });
            }
            return builder.create();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            if (delegate != null) {
                delegate.onCancel();
            }
        }
    }

    /**
     * An error with an OK button, and a Cancel button when asked for; the delegate, when set, hears
     * OK, or Cancel and any other way of closing the dialog.
     */
    public static class ErrorDialog extends OkDialog {

        public ErrorDialog setErrorMessage(String title, String message, boolean showCancel) {
            setMessage(title, message);
            this.showCancel = showCancel;
            return this;
        }
    }

    /**
     * A spinning wait with a title, which can be changed while the dialog is shown.
     */
    public static class Progress extends DialogFragment {
        private String title;

        public Progress setProgressTitle(String title) {
            this.title = title;
            if (getDialog() instanceof ProgressDialog) {
                ((ProgressDialog) getDialog()).setMessage(title);
            }
            return this;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            setCancelable(false);
            ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setIndeterminate(true);
            dialog.setMessage(title);
            return dialog;
        }
    }
}
