package com.solrodor.helpers;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.widget.TextView;

/**
 * Text with words that act as links.
 */
public class ClickableTextViewHelper {

    /**
     * Shows the message with spans[i] on the first occurrence of linkWords[i]; a word the message
     * lacks stays plain.
     */
    public static void createLink(TextView textView, String message, String[] linkWords, ClickableSpan[] spans) {
        SpannableString text = new SpannableString(message);
        for (int i = 0; i < linkWords.length && i < spans.length; i++) {
            int start = message.indexOf(linkWords[i]);
            if (start >= 0) {
                text.setSpan(spans[i], start, start + linkWords[i].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        textView.setText(text);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
