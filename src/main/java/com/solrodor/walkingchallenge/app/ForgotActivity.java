/*
 * Hosts a two-step password reset screen: the first button asks for a reset code to be emailed to
 * the entered address, and the second submits that code with the email, new password and
 * confirmation. Each click builds a fresh PasswordResetService and gives it a delegate whose
 * finished and failed callbacks show an OK or error dialog on the activity's fragment manager;
 * progress callbacks are ignored.
 */
package com.solrodor.walkingchallenge.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.solrodor.helpers.Dialogs;
import com.solrodor.services.AbstractService;
import com.solrodor.services.ServiceDelegate;
import com.solrodor.services.user.PasswordResetService;

public class ForgotActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot);
		// On recreation the fragment manager restores the fragment itself, so adding it only on a
		// fresh start keeps a second copy from being stacked in the container.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new PlaceholderFragment()).commit();
		}
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {
		private EditText email;
		private Button tokenButton;
		private EditText token;
		private EditText password;
		private EditText confirmation;
		private Button resetButton;

		/**
		 * The framework re-creates fragments through a public no-argument constructor, so this
		 * must stay.
		 */
		public PlaceholderFragment() {

		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_forgot,
					container, false);

			// The view fields are bound once per inflated view and read later by the click
			// listeners, which take the field text at click time rather than at creation.
			email = (EditText) rootView.findViewById(R.id.resetemail);
			tokenButton = (Button) rootView.findViewById(R.id.tokenbutton);
			token = (EditText) rootView.findViewById(R.id.resetcode);
			password = (EditText) rootView.findViewById(R.id.newpassword);
			confirmation = (EditText) rootView.findViewById(R.id.newpasswordconfirmation);
			resetButton = (Button) rootView.findViewById(R.id.resetbutton);

			tokenButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PasswordResetService service = new PasswordResetService(getActivity());
					service.setServiceDelegate(new ServiceDelegate() {
						@Override
						public void serviceProgress(AbstractService service, int percentComplete) {

						}

						@Override
						public void serviceFinished(AbstractService service) {
							// getActivity() returns null if the fragment was detached before the
							// request finished; nothing is shown then.
							if (getActivity() == null) return;
							new Dialogs.OkDialog()
									.setMessage("Emailed Reset Code", "Check your email inbox for the code")
									.show(getActivity().getSupportFragmentManager(),
											"TOKEN_RESET");
						}

						@Override
						public void serviceFailed(AbstractService service, String errorMessage) {
							if (getActivity() == null) return;
							new Dialogs.ErrorDialog()
									.setErrorMessage("Password Reset Code Error", errorMessage, false)
									.show(getActivity().getSupportFragmentManager(),
											"TOKEN_RESET_ERROR");
						}
					});
					// The email text is sent as typed, with no check here; the same field is read
					// again by the reset button.
					service.emailResetToken(email.getText().toString());
				}
			});

			resetButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PasswordResetService service = new PasswordResetService(getActivity());
					service.setServiceDelegate(new ServiceDelegate() {
						@Override
						public void serviceProgress(AbstractService service, int percentComplete) {

						}

						@Override
						public void serviceFinished(AbstractService service) {
							if (getActivity() == null) return;
							new Dialogs.OkDialog()
									.setMessage("Password Reset", "Your password has been successfully reset")
									.show(getActivity().getSupportFragmentManager(),
											"PASSWORD_RESET");
						}

						@Override
						public void serviceFailed(AbstractService service, String errorMessage) {
							if (getActivity() == null) return;
							new Dialogs.ErrorDialog()
									.setErrorMessage("Password Reset Error", errorMessage, false)
									.show(getActivity().getSupportFragmentManager(),
											"PASSWORD_RESET_ERROR");
						}
					});
					// The service takes the code first, then email, new password and confirmation,
					// all as raw strings; this class does not compare the password with its
					// confirmation.
					service.resetPassword(token.getText().toString(), email.getText().toString(), password.getText().toString(), confirmation.getText().toString());
				}
			});

			return rootView;
		}
	}

}
