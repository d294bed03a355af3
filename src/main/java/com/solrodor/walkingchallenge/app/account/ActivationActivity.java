/*
 * Lets a user activate an account with an activation code, or ask for a code by email, then sends
 * them on to the next screen. The activity hosts one MainFragment and passes it the
 * firstActivation extra, which defaults to true when the extra is absent. The Done key and the
 * activate button both call requestActivation, which shows a progress dialog and calls
 * UserService.activateUser. On success, a first activation clears local steps blocks and opens
 * either the all-set screen or tracker pairing, as the theme decides. A later activation refreshes
 * steps blocks from the server before opening the dashboard. Each finish and failure callback
 * returns early once the fragment has no activity.
 */
package com.solrodor.walkingchallenge.app.account;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solrodor.helpers.Dialogs;
import com.solrodor.model.Theme;
import com.solrodor.services.AbstractService;
import com.solrodor.services.ServiceDelegate;
import com.solrodor.services.ThemeService;
import com.solrodor.services.stepsblock.StepsBlockService;
import com.solrodor.services.user.UserService;
import com.solrodor.walkingchallenge.app.R;
import com.solrodor.walkingchallenge.app.ThemeableActivity;
import com.solrodor.walkingchallenge.app.dashboard.DashboardActivity;
import com.solrodor.walkingchallenge.app.pairing.ChooseTrackerActivity;

public class ActivationActivity extends ThemeableActivity {

	protected static String TAG = "ActivationActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activation);

        // On recreation the fragment manager has already restored the fragment, which takes the flag.
        MainFragment mainFragment = savedInstanceState == null ? new MainFragment()
                : (MainFragment) getSupportFragmentManager().findFragmentById(R.id.container);
		Intent i = getIntent();
        // The flag is read from the launching intent on every creation, whether fresh or restored.
        mainFragment.setFirstActivation(i.getBooleanExtra("firstActivation", true));

		// The fragment is added only on a fresh start; after recreation the manager restores it.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, mainFragment).commit();
		}
	}


	/**
	 * Holds the activation form. Server work goes through UserService and StepsBlockService with
	 * ServiceDelegate callbacks, and results are shown in dialogs from the Dialogs helper.
	 */
	public static class MainFragment extends Fragment {

        /**
         * Set only through setFirstActivation; it is not saved in arguments or state, so the
         * activity sets it again on a re-created fragment.
         */
        private boolean firstActivation;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_activation,
					container, false);

			Button activate = (Button) rootView.findViewById(R.id.activate);
			final EditText activationCode = (EditText) rootView.findViewById(R.id.activationcode);
            Button requestCode = (Button) rootView.findViewById(R.id.requestCode);

            // Makes the keyboard offer a Done action, which the listener below treats the same as
            // a tap on the activate button.
            activationCode.setImeOptions(EditorInfo.IME_ACTION_DONE);
            activationCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean consumed = false;

                    // Only the Done action is handled and reported as consumed; any other action
                    // returns false and is left to the editor's default handling.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        requestActivation(activationCode);
                        consumed = true;
                    }

                    return consumed;
                }
            });

			activate.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					requestActivation(activationCode);
				}
			});

            requestCode.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestActivationCode();
                }
            });

            handleBranding(rootView);
			return rootView;
		}

        public boolean isFirstActivation() {
            return firstActivation;
        }

        public void setFirstActivation(boolean firstActivation) {
            this.firstActivation = firstActivation;
        }

        /**
         * Fills the introduction text from the current theme, and hides the personal email request
         * controls or the footer when the theme calls for that. If the fragment is not attached,
         * it returns before changing anything, so the layout stays as inflated.
         */
        private void handleBranding(View rootView) {
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }

            ThemeService t = new ThemeService(activity);
            Theme theme = t.getCurrentTheme();

            TextView activationText = (TextView) rootView.findViewById(R.id.activationText);
            activationText.setText(theme.getActivationText());

            if (!theme.showPersonalEmailRequest()) {
                rootView.findViewById(R.id.requestCode).setVisibility(View.GONE);
                rootView.findViewById(R.id.requestText).setVisibility(View.GONE);
            }

            // if there is no footer image, hide the layout
            if (theme.getBrandingFooterUrl() == null) {
                rootView.findViewById(R.id.brandingFooter).setVisibility(View.GONE);
            }
        }

        /**
         * Starts activation with the entered code. The progress dialog stays open across the whole
         * chain and is closed by whichever callback ends it: at once on a first activation, or
         * only after the follow-up steps refresh on a later one.
         */
        private void requestActivation(EditText activationCode) {

            final UserService svc = new UserService(getActivity());
            final Dialogs.Progress progress = new Dialogs.Progress().setProgressTitle("Activation");
            progress.show(getFragmentManager(), "ACTIVATION_PROGRESS");

            svc.setServiceDelegate(new ServiceDelegate() {
                @Override
                public void serviceFinished(AbstractService service) {
                    // Nothing is done once the fragment has been detached.
                    if (getActivity() == null) return;
                    Log.i(TAG, "Activation success, firstActivation = " + isFirstActivation());
                    // Example: when launched with firstActivation false, success skips the local
                    // reset and the pairing screens, and goes through a server refresh to the
                    // dashboard.
                    if (isFirstActivation()) {
                        progress.dismiss();

                        // delete any old steps blocks so that we can start over
                        StepsBlockService s = new StepsBlockService(getActivity());
                        s.deleteAll();

                        // The theme decides whether the all-set screen comes first. When it
                        // doesn't, pairing opens directly with the same ResetTrackerOnPair extra
                        // that the all-set screen's own button sends.
                        Theme theme = new ThemeService(getActivity()).getCurrentTheme();
                        Intent i;
                        if (theme.showAllSetScreen()) {
                            i = new Intent(getActivity(), AllSetActivity.class);
                        } else {
                            i = new Intent(getActivity(), ChooseTrackerActivity.class);
                            i.putExtra("ResetTrackerOnPair", true);
                        }

                        startActivity(i);
                    } else {
                        // refresh the steps blocks from the server before showing the dashboard
                        StepsBlockService s = new StepsBlockService(getActivity());
                        s.setServiceDelegate(new ServiceDelegate() {
                            @Override
                            public void serviceFinished(AbstractService service) {
                                if (getActivity() == null) return;
                                progress.dismiss();

                                Intent i = new Intent(getActivity(), DashboardActivity.class);
                                startActivity(i);
                            }

                            @Override
                            public void serviceFailed(AbstractService service, String errorMessage) {
                                if (getActivity() == null) return;
                                progress.dismiss();
                                new Dialogs.ErrorDialog()
                                        .setErrorMessage("Activation Incomplete", errorMessage, false)
                                        .show(getActivity().getSupportFragmentManager(), "SAVE_ERROR");
                            }

                            @Override
                            public void serviceProgress(AbstractService service, int percentComplete) {

                            }
                        });
                        // The dashboard opens only after this refresh reports back. If the refresh
                        // fails, the user sees an "Activation Incomplete" error and stays on this
                        // screen, even though the activation call itself succeeded.
                        s.refreshStepsBlocksFromServer(false);
                    }
                }

                @Override
                public void serviceFailed(AbstractService service, String errorMessage) {
                    if (getActivity() == null) return;
                    progress.dismiss();
                    // Shows the service's own error text under a fixed title. No navigation
                    // happens, so the user can change the code and try again.
                    new Dialogs.ErrorDialog()
                            .setErrorMessage("Activation Failed", errorMessage, false)
                            .show(getActivity().getSupportFragmentManager(), "SAVE_ERROR");
                }

                @Override
                public void serviceProgress(AbstractService service, int percentComplete) {

                }
            });

            // The delegate is registered before the request starts so that its outcome reaches the
            // callbacks above. The code is sent exactly as typed, with no trimming or empty check
            // here.
            svc.activateUser(activationCode.getText().toString());
        }

        /**
         * Asks the server to send an activation code. On success, the confirmation names the email
         * address of the service's current user, read when the callback runs.
         */
        private void requestActivationCode() {
            final UserService svc = new UserService(getActivity());
            final Dialogs.Progress progress = new Dialogs.Progress().setProgressTitle("Requesting Activation Code");
            progress.show(getFragmentManager(), "ACTIVATION_CODE_PROGRESS");

            svc.setServiceDelegate(new ServiceDelegate() {
                @Override
                public void serviceFinished(AbstractService service) {
                    if (getActivity() == null) return;
                    progress.dismiss();
                    new Dialogs.OkDialog()
                            .setMessage("Activation code requested", "Check your email inbox for "
                                    + svc.getCurrentUser().getEmail())
                            .show(getActivity().getSupportFragmentManager(), "REQUEST_OK");
                }

                @Override
                public void serviceFailed(AbstractService service, String errorMessage) {
                    if (getActivity() == null) return;
                    progress.dismiss();

                    new Dialogs.ErrorDialog()
                            .setErrorMessage("Activation Code Request Failed", errorMessage, false)
                            .show(getActivity().getSupportFragmentManager(), "REQUEST_ERROR");
                }

                @Override
                public void serviceProgress(AbstractService service, int percentComplete) {

                }
            });

            svc.requestActivationCode();
        }

	}
}
