/*
 * Shows three paragraphs of themed text, an optional branding footer, and a done button that opens
 * tracker pairing with ResetTrackerOnPair set to true.
 */
package com.solrodor.walkingchallenge.app.account;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.solrodor.model.Theme;
import com.solrodor.services.ThemeService;
import com.solrodor.walkingchallenge.app.R;
import com.solrodor.walkingchallenge.app.pairing.ChooseTrackerActivity;

public class AllSetActivityFragment extends Fragment {

    public AllSetActivityFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_all_set, container, false);

        Button doneButton = (Button) rootView.findViewById(R.id.doneButton);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the same ResetTrackerOnPair extra as the activation screen's direct route
                // to pairing, so pairing starts the same way whichever path leads there.
                Intent i = new Intent(getActivity(), ChooseTrackerActivity.class);
                i.putExtra("ResetTrackerOnPair", true);

                startActivity(i);
            }
        });

        handleBranding(rootView);

        return rootView;
    }

    /**
     * Copies the three paragraph texts from the current theme into the layout. If the fragment is
     * not attached, it returns before any change, so the paragraphs keep their layout text and the
     * footer stays visible.
     */
    private void handleBranding(View rootView) {
        FragmentActivity a = getActivity();

        if (a == null)
            return;

        ThemeService t = new ThemeService(a);
        Theme theme = t.getCurrentTheme();

        TextView p1 = (TextView) rootView.findViewById(R.id.paragraph1);
        p1.setText(theme.getAllSetParagraph1());

        TextView p2 = (TextView) rootView.findViewById(R.id.paragraph2);
        p2.setText(theme.getAllSetParagraph2());

        TextView p3 = (TextView) rootView.findViewById(R.id.paragraph3);
        p3.setText(theme.getAllSetParagraph3());

        // no branding URL, hide layout
        if (theme.getBrandingFooterUrl() == null) {
            rootView.findViewById(R.id.brandingFooter).setVisibility(View.GONE);
        }
    }
}
