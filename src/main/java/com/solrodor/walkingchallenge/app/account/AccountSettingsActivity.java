/*
 * Shows one account screen that serves both new-user registration and later account editing,
 * chosen by the IsRegistration intent extra. The activity creates a single MainFragment, hands it
 * the registration and launch flags, and drives its edit/save state from an options menu item. The
 * fragment owns every form view, fills the views from the stored current user, validates them, and
 * sends either a register or an update request through UserService while a progress dialog is
 * showing. The menu and the Register button both reach that one save routine and get the outcome
 * through SaveCallback. In update mode the fragment also shows version, tracker pairing, upload
 * percentages and event attendance, and the current Theme decides which fields and actions appear.
 */
package com.solrodor.walkingchallenge.app.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.countrypicker.CountryPicker;
import com.countrypicker.CountryPickerListener;
import com.solrodor.devices.ConnectedDevice;
import com.solrodor.devices.DeviceManager;
import com.solrodor.helpers.ClickableTextViewHelper;
import com.solrodor.helpers.CountryHelper;
import com.solrodor.helpers.CredentialHelper;
import com.solrodor.helpers.Dialogs;
import com.solrodor.helpers.WebViewActivity;
import com.solrodor.model.Device;
import com.solrodor.model.Event;
import com.solrodor.model.Theme;
import com.solrodor.model.User;
import com.solrodor.services.AbstractService;
import com.solrodor.services.EventService;
import com.solrodor.services.ServiceDelegate;
import com.solrodor.services.ThemeService;
import com.solrodor.services.device.DeviceService;
import com.solrodor.services.stepsblock.StepsBlockService;
import com.solrodor.services.ticket.TicketService;
import com.solrodor.services.user.UserAttribute;
import com.solrodor.services.user.UserService;
import com.solrodor.walkingchallenge.app.BluetoothActivity;
import com.solrodor.walkingchallenge.app.LoginActivity;
import com.solrodor.walkingchallenge.app.MainActivity;
import com.solrodor.walkingchallenge.app.R;
import com.solrodor.walkingchallenge.app.pairing.ChooseTrackerActivity;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class AccountSettingsActivity extends BluetoothActivity {
	/**
	 * Log tag shared by the activity and the nested fragment.
	 */
	protected static String TAG = "AccountSettingsActivity";

	// whether to show registration components, hide update components, etc.
	boolean isRegistration;
	/**
	 * Read from the IsLaunchScreen extra and copied into the fragment's launchMode, which decides
	 * whether the up arrow or the branding and already-registered views are hidden.
	 */
	boolean isLaunchScreen;

	/**
	 * Set either in onCreate for a fresh start or from onMainFragmentAttach when the framework
	 * re-creates the fragment; the menu handlers dereference it.
	 */
	MainFragment mainFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the soft keyboard closed when the screen opens, so the user sees the filled-in
		// form before any field takes input.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.activity_account_settings);

		// check Intent for whether we are in IsRegistration mode or not
		isRegistration = getIntent().getBooleanExtra("IsRegistration", false);
		Log.v(TAG,"starting activity, isRegistration = " + isRegistration);
		if (isRegistration) {
			// Only the title changes here; which views show and whether fields start editable is
			// decided later by the fragment's setRegistrationMode.
			setTitle("Register");
			// registration starts without any stored user record
			UserService userService = new UserService(this);
			userService.deleteAll();
		}

        // Missing extra means false, which hides the branding and already-registered views in the
        // fragment's onStart.
        isLaunchScreen= getIntent().getBooleanExtra("IsLaunchScreen", false);

		// On recreation the framework restores the fragment itself. mainFragment is then set
		// through onMainFragmentAttach, and the fragment restores its own flags.
		if (savedInstanceState == null) {
			// The flags are written straight into the fragment's private fields before the commit,
			// so they are in place when its onStart calls setRegistrationMode.
			mainFragment = new MainFragment();
			mainFragment.registrationMode = isRegistration;
            mainFragment.launchMode = isLaunchScreen;
			getSupportFragmentManager().beginTransaction().add(R.id.container, mainFragment).commit();
		}
	}

	/**
	 * Called from the fragment's onAttach, which also runs for a fragment restored after
	 * recreation, so the activity always points at the live instance. Only registrationMode is
	 * copied here; launchMode for a restored fragment comes from its own saved state.
	 */
	private void onMainFragmentAttach(MainFragment mainFragment) {
		this.mainFragment = mainFragment;
		this.mainFragment.registrationMode = isRegistration;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Registration shows no menu, so the edit/save item exists only in update mode.
		if (!isRegistration) {
			// Inflate the menu; this adds items to the action bar if it is present.
			getMenuInflater().inflate(R.menu.menu_account_settings, menu);
			// The title is derived from the fragment's state rather than assumed, so after
			// recreation a fragment restored in edit mode shows "Save" again.
			menu.findItem(R.id.action_edit).setTitle(mainFragment.isEditMode() ? "Save" : "Edit");
		}
		return true;
	}

	/**
	 * Result hook for saveUser: success runs after the server request finishes, failure runs
	 * either on local validation failure or on a service error, with a message that may be null.
	 */
	private interface SaveCallback {
		public void success();
		public void failure(String message);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		int id = item.getItemId();

		// One item toggles two roles: in read-only mode it enables the fields, in edit mode it
		// saves them.
		if (id == R.id.action_edit) {
			Log.v(TAG,"edit/save button clicked");
			if (mainFragment.isEditMode()) {
				// The item title and editable state change only inside success, so a failed save
				// leaves the form editable with the user's input intact for correction.
				mainFragment.saveUser(new SaveCallback() {
					@Override
					public void success() {
						item.setTitle("Edit");
						mainFragment.setEditMode(false);
						Log.v(TAG,"Save is successful");
					}

					@Override
					public void failure(String message) {
						Log.e(TAG,"Save failed");
						// A null message produces no dialog, so only failures that carry text are
						// shown.
						if (message != null) {
							new Dialogs.ErrorDialog().setErrorMessage("Save Error", message, false)
										   .show(getSupportFragmentManager(), "SAVE_ERROR");
						}
					}
				});
			}
			else {
				mainFragment.setEditMode(true);
				// Fields are enabled first and the title then reads "Save", matching what
				// onCreateOptionsMenu would build for edit mode.
				item.setTitle("Save");
			}
			return true;
		}

		Log.wtf(TAG,"Unrecognized menu item should not be encountered");
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Holds the whole form. The activity sets its mode flags before it is added, onCreateView
	 * binds views and listeners, and onStart applies modes, theme visibility and user data, so
	 * view-touching methods such as setEditMode need onCreateView to have run first.
	 */
	public static class MainFragment extends Fragment {
	    // keys for the saved instance state
	    private static final String ARG_REGISTRATION_MODE = "registrationMode";
	    private static final String ARG_EDIT_MODE = "editMode";
	    private static final String ARG_LAUNCH_MODE = "launchMode";

		/**
		 * Opened in onCreateView and used by registerUser to store the email and password after a
		 * successful registration.
		 */
		private SharedPreferences loginPreferences;

		private boolean registrationMode;
		/**
		 * True while the form accepts input in update mode; saved across recreation so unsaved
		 * edits stay editable.
		 */
		private boolean editMode;
        private boolean launchMode;

		public boolean isEditMode() {
			return editMode;
		}

		/**
		 * Toggles input on every editable field except email, whose state is set only by
		 * setRegistrationMode, so an existing account's email stays locked while other fields are
		 * edited.
		 */
		public void setEditMode(boolean editMode) {
			this.editMode = editMode;
			firstname.setEnabled(editMode);
			lastname.setEnabled(editMode);
			companyname.setEnabled(editMode);
			jobtitle.setEnabled(editMode);
			custom1.setEnabled(editMode);
			custom2.setEnabled(editMode);
			custom3.setEnabled(editMode);
			custom4.setEnabled(editMode);
			custom5.setEnabled(editMode);
			nickname.setEnabled(editMode);
			password.setEnabled(editMode);
			groupSpinner.setEnabled(editMode);
			confirmpassword.setEnabled(editMode);
			countryname.setEnabled(editMode);
			metric.setEnabled(editMode);
			miles.setEnabled(editMode);
			kilometers.setEnabled(editMode);
		}

		public boolean isRegistrationMode() {
			return registrationMode;
		}

		/**
		 * Besides storing the flag, this switches the screen between the two layouts: update-only
		 * views (status texts, tracker, attendance, separators, metric group) and
		 * registration-only views (Register button, terms-acceptance text) get opposite
		 * visibilities, while the terms and policy buttons follow the update side.
		 */
		public void setRegistrationMode(boolean registrationMode) {
			// the fragment may not exist yet
			if (getActivity() == null) { return; }

			this.registrationMode = registrationMode;
			email.setEnabled(registrationMode);
			int updateVisibility = registrationMode ? View.GONE : View.VISIBLE;
			int registrationVisibility = registrationMode ? View.VISIBLE : View.GONE;
			int agreeVisibility = registrationMode ? View.VISIBLE : View.GONE;
			int termsVisibility = registrationMode ? View.GONE : View.VISIBLE;
			metric.setVisibility(updateVisibility);
			version.setVisibility(updateVisibility);
			tracker.setVisibility(updateVisibility);
			unpair.setVisibility(updateVisibility);
			attending.setVisibility(updateVisibility);

			Theme currentTheme =  new ThemeService(getActivity()).getCurrentTheme();
			// When the theme disallows event switching the button becomes INVISIBLE rather than
			// GONE, so it still occupies its place in the layout.
			attend.setVisibility(currentTheme.getAllowEventSwitch() ? updateVisibility : View.INVISIBLE);

			stepsuploaded.setVisibility(updateVisibility);
			scansuploaded.setVisibility(updateVisibility);
			separator.setVisibility(updateVisibility);
			separator2.setVisibility(updateVisibility);
			separator3.setVisibility(updateVisibility);
			separator4.setVisibility(updateVisibility);
			register.setVisibility(registrationVisibility);
			terms.setVisibility(termsVisibility);
			policy.setVisibility(termsVisibility);

			// Rebuilt on every call because it needs the current theme's terms and privacy URLs
			// and a live activity.
			setupTermsAndPrivacyLinks();

			accepttermandprivacy.setVisibility(agreeVisibility);
			// Registration starts editable. Update mode starts read-only until the Edit menu item
			// is pressed, and stays editable until a save.
			setEditMode(registrationMode || editMode);
		}

		/**
		 * Cast without a check; the activity is expected to be a BluetoothActivity, which
		 * AccountSettingsActivity is.
		 */
		public BluetoothActivity getBluetoothActivity() {
			return (BluetoothActivity)getActivity();
		}

		/**
		 * Kept public and argument-free because the framework re-creates fragments through this
		 * constructor after process or configuration recreation.
		 */
		public MainFragment() {
	        // Required empty public constructor
	    }

        private TextView version;

        private TextView tracker;
		private Button unpair;
        private TextView stepsuploaded;
		private TextView scansuploaded;
        private Button attend;

        private EditText email;
        private EditText firstname;
        private EditText lastname;
        private EditText companyname;
        private EditText jobtitle;
        private EditText custom1;
        private EditText custom2;
        private EditText custom3;
        private EditText custom4;
        private EditText custom5;

        private Spinner groupSpinner;

        private EditText nickname;
        private EditText password;
        private EditText confirmpassword;

        /**
         * The whole country row, used when the theme hides the country attribute; countryname is
         * the tappable button inside it.
         */
        private View country;
        private ImageView countryflag;
        private Button countryname;

        private RadioGroup metric;
        private RadioButton miles;
        private RadioButton kilometers;

		private TextView accepttermandprivacy;

        private Button terms;
        private Button policy;

        private Button register;
	    private Button alreadyRegistered;
		private TextView attending;

	    private View branding;
	    private View separator;
	    private View separator2;
        private View separator3;
		private View separator4;

	    /**
	     * Country code written to the user on save; "US" applies until loadUser reads the stored
	     * code or the picker reports a new one.
	     */
	    private String countryCode = "US";

        @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	        View view = inflater.inflate(R.layout.fragment_account_settings, container, false);
			// Returns the bare inflated layout when no activity is attached, skipping field
			// binding, listeners and the spinner adapter.
			if (getActivity() == null) { return view; }

			Theme currentTheme =  new ThemeService(getActivity()).getCurrentTheme();

			loginPreferences = getActivity().getSharedPreferences("loginPrefs", Activity.MODE_PRIVATE);

			connectFields(view);

			// Opens a country picker; a chosen country updates the button text, flag image and
			// countryCode together, so the saved name and code stay paired.
			countryname.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final CountryPicker picker = CountryPicker.newInstance("Select Country");
					picker.setListener(new CountryPickerListener() {
						@Override
						public void onSelectCountry(String name, String code) {
							countryname.setText(name);
							countryflag.setImageResource(CountryHelper.getFlagImageId(getActivity(),code));
							countryCode = code;
							picker.dismiss();
						}
					});
					picker.show(getActivity().getSupportFragmentManager(), "COUNTRY_PICKER");
				}
			});
			register.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					registerUser();
				}
			});
			alreadyRegistered.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(getActivity(), LoginActivity.class));
				}
			});
			unpair.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					togglePairing();
				}
			});
			// The terms and policy buttons open the same WebViewActivity, differing only in the
			// Title extra and which theme URL is passed as ContentUrl.
			terms.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (getActivity() == null) { return; }
					Theme theme =  new ThemeService(getActivity()).getCurrentTheme();
					Intent intent = new Intent (getActivity(), WebViewActivity.class);
					intent.putExtra("Title","Terms Of Use");
					intent.putExtra("ContentUrl",theme.getTermsURL().toString());
					startActivity(intent);
				}
			});
			policy.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (getActivity() == null) { return; }
					Theme theme =  new ThemeService(getActivity()).getCurrentTheme();
					Intent intent = new Intent (getActivity(), WebViewActivity.class);
					intent.putExtra("Title","Privacy Policy");
					intent.putExtra("ContentUrl",theme.getPrivacyURL().toString());
					startActivity(intent);
				}
			});
			attend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					attendNewEvent();
				}
			});

			// The spinner gets an adapter only when the theme defines a group label; without one
			// it has no items to select.
			String groupLabel = currentTheme.getGroupTitleLabel();
			if (groupLabel != null) {

				ArrayAdapter<CharSequence> spinnerAdapter =
						new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item);
				// Position 0 is a prompt entry, not a group; validateFields rejects it and
				// saveUser skips it, so only the theme's group names from position 1 on can be
				// stored.
				spinnerAdapter.add("Select " + groupLabel + " \u25BC");
				spinnerAdapter.addAll(currentTheme.getUserGroupList());
				spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				groupSpinner.setAdapter(spinnerAdapter);
			}

			hideKeyboard();
	        return view;
	    }
	    
	    @Override
	    public void onStart() {
			super.onStart();
			Log.d(TAG,"onStart");

			// Re-applied on every start so view visibility matches the flag after recreation, when
			// the flag was restored in onCreate.
			setRegistrationMode(registrationMode);

			// Theme-driven hiding runs after setRegistrationMode, so theme rules win for the
			// fields they name.
			hideUnusedAttributes();
			showCustomAttributes();

			// loadUser runs after showCustomAttributes and after the spinner adapter is set in
			// onCreateView, so group selection by value can find its item. Unsaved edits are kept.
			if (registrationMode || !editMode) loadUser();

			// Status lines are filled only in update mode, where setRegistrationMode has made them
			// visible.
			if (!isRegistrationMode()) {
				updateVersion();
				updateTracker();
				updateStepsUploaded();
				updateScansUploaded();
				updateAttendance();
			}

			hideKeyboard();

            // Launch mode removes the up arrow because there is nothing behind this screen to go
            // back to; otherwise the launch-only branding and already-registered views are hidden.
            if(launchMode) {
                ((AccountSettingsActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            }
            else{
                alreadyRegistered.setVisibility(View.GONE);
                branding.setVisibility(View.GONE);
            }
	    }

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Restores the three flags saved in onSaveInstanceState; without them a rotated screen
			// would fall back to read-only update mode.
			if (savedInstanceState != null) {
				Log.d(TAG, "onCreate with saved state");
				registrationMode = savedInstanceState.getBoolean(ARG_REGISTRATION_MODE);
				editMode = savedInstanceState.getBoolean(ARG_EDIT_MODE);
				launchMode = savedInstanceState.getBoolean(ARG_LAUNCH_MODE);
			} 
			else {
				Log.d(TAG, "onCreate new");
			}
		}

		@Override
		public void onSaveInstanceState(Bundle savedInstanceState) {
			super.onSaveInstanceState(savedInstanceState);
			savedInstanceState.putBoolean(ARG_REGISTRATION_MODE, registrationMode);
			savedInstanceState.putBoolean(ARG_EDIT_MODE, editMode);
			savedInstanceState.putBoolean(ARG_LAUNCH_MODE, launchMode);
		}

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			try {
				Log.d(TAG,"Attaching fragment");
				((AccountSettingsActivity)activity).onMainFragmentAttach(this);
			} catch (ClassCastException e) {
				// Any host activity other than AccountSettingsActivity fails here, because the
				// fragment reports itself to that class's attach hook.
				throw new ClassCastException(activity.toString()
						+ " must implement OnFragmentInteractionListener");
			}
		}

		/**
		 * Runs the shared save routine in registration mode, then on success records a login,
		 * stores the typed email and password in loginPreferences, and moves on. If no current
		 * user can be read afterwards, the screen simply stays open.
		 */
		private void registerUser() {
			saveUser(new SaveCallback() {
				@Override
				public void success() {
					new UserService(getActivity()).recordLogin();
					User user = new UserService(getActivity()).getCurrentUser();
					if (user != null) {
						CredentialHelper.saveCredentials(loginPreferences, true, email.getText().toString(), password.getText().toString());
						Intent nextIntent = null;
						// with an active attendance, go to pairing directly
						if (user.getActiveAttendance() != null) {
							nextIntent = new Intent(getActivity(), ChooseTrackerActivity.class);
						}
						// otherwise, go to activation screen
						else {
							nextIntent = new Intent(getActivity(), ActivationActivity.class);
						}
						startActivity(nextIntent);
					}
				}
				@Override
				public void failure(String message) {
					if (message != null) {
						new Dialogs.ErrorDialog().setErrorMessage("Save Error", message, false)
									   .show(getFragmentManager(), "SAVE_ERROR");
					}
				}
			});
		}

		/**
		 * When a device is paired, the pairing is cleared on the user and sent as an update; only
		 * after the server reports success is the active Bluetooth connection dropped and the
		 * tracker chooser opened. With no paired device the chooser opens at once, so the same
		 * button serves as "Pair Tracker".
		 */
		private void togglePairing() {
			if (new DeviceService(getActivity()).getPairedDevice() != null) {
				UserService userService = new UserService(getActivity());
				User user = userService.getCurrentUser();
				if (user != null) {
					user.setPairedDevice(null);
					// Both the device object and its id are cleared so the update carries no stale
					// pairing reference.
					user.setPairedDeviceId(0);
					userService.setServiceDelegate(new ServiceDelegate() {
						@Override
						public void serviceFailed(AbstractService service, String message) {
							new Dialogs.ErrorDialog().setErrorMessage("Unpair Error", message, false)
										   .show(getFragmentManager(), "UNPAIR_ERROR");
						}
						@Override
						public void serviceFinished(AbstractService service) {
							ConnectedDevice activeDevice = DeviceManager.Companion.getInstance(getBluetoothActivity()).getActive();
							if (activeDevice != null) {
								activeDevice.disconnect();
								// Clearing the active device after disconnecting keeps
								// DeviceManager from handing out a closed connection.
								DeviceManager.Companion.getInstance(getBluetoothActivity()).setActive(null);
							}
							startActivity(new Intent(getActivity(), ChooseTrackerActivity.class));
						}
						@Override
						public void serviceProgress(AbstractService service, int operation) { }
					});	
					userService.updateCurrentUser(user);
				}
			}
			else {
				startActivity(new Intent(getActivity(), ChooseTrackerActivity.class));
			}
		}

		/**
		 * Behaviour depends on the theme's event-switch mode: with_list_selection clears stored
		 * events and themes and restarts MainActivity in a fresh task so event selection starts
		 * over, with_activation_code opens the activation screen for a non-first activation, and
		 * any other value does nothing.
		 */
		private void attendNewEvent() {
			ThemeService themeService = new ThemeService(getActivity());
			Theme currentTheme =  themeService.getCurrentTheme();
			String eventSwitchMode = currentTheme.getEventSwitchMode();

			if (eventSwitchMode.equals("with_list_selection")) {
				EventService eventService = new EventService(getActivity());
				eventService.deleteAllEvents();
				themeService.deleteAllThemes();

				Intent nextIntent = new Intent(getActivity(), MainActivity.class);
				// NEW_TASK together with CLEAR_TASK removes every existing activity, so nothing in
				// the back stack still refers to the deleted event and theme data.
				nextIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(nextIntent);
			}
			else if (eventSwitchMode.equals("with_activation_code")) {
				Intent nextIntent = new Intent(getActivity(), ActivationActivity.class);
				nextIntent.putExtra("firstActivation", false);
				startActivity(nextIntent);
			}
		}

		/**
		 * Compares all recorded steps with uploaded ones; the false and true arguments choose
		 * which count is returned. Example: 1500 uploaded of 2000 total gives 0.75 × 100, which
		 * rounds to 75%. With both counts 0 the float division yields NaN and Math.round returns
		 * 0, so the line reads 0%.
		 */
		private void updateStepsUploaded() {
			StepsBlockService stepsBlockService = new StepsBlockService(getActivity());
			Long totalSteps = stepsBlockService.countSteps(false);
			Long uploadedSteps = stepsBlockService.countSteps(true);
			if (totalSteps != null && uploadedSteps != null) {
				int uploadedPercentage = Math.round(((float)uploadedSteps / (float)totalSteps)*100);
				stepsuploaded.setText("Steps Uploaded: " + uploadedPercentage + "% (" + uploadedSteps + " of " + totalSteps + ")");
				// Selecting the text view lets a marquee-styled view scroll text that is too long
				// to fit.
				stepsuploaded.setSelected(true);
			}
		}

		/**
		 * Uploaded scans are the total minus tickets still unsynchronized; for example 10 total
		 * with 3 unsynchronized shows 70% (7 of 10). Any exception while counting leaves the
		 * previous text unchanged.
		 */
		private void updateScansUploaded() {
			TicketService ticketService = new TicketService(getActivity());
			int totalScans = ticketService.getTicketCount();

			try {
				int uploadedScans = totalScans - ticketService.findUnsynchronizedTickets().size();
				int uploadedPercentage = Math.round(((float) uploadedScans / (float) totalScans) * 100);
				scansuploaded.setText("Scans Uploaded: " + uploadedPercentage + "% (" + uploadedScans + " of " + totalScans + ")");
				scansuploaded.setSelected(true);
			}
			catch (Exception exc) {
				return;
			}
		}

		private void updateVersion() {
			// Version and build are fixed text here, not read from the package at runtime.
			version.setText("Version " + "5.3.3" + " build " + 2019040301);
		}

		private void updateTracker() {
			Device pairedDevice = new DeviceService(getActivity()).getPairedDevice();
	        if (pairedDevice != null) {
	        	tracker.setText("Tracker paired: " + pairedDevice.getName());
	    		unpair.setText("Unpair Tracker");
			}
		    else {
		    	tracker.setText("No Tracker Paired");
				unpair.setText("Pair Tracker");
		    }
		}

		/**
		 * Leaves the attendance text as it is when there is no user, no active attendance or no
		 * event.
		 */
		private void updateAttendance() {
			User user = new UserService(getActivity()).getCurrentUser();
			if (user != null && user.getActiveAttendance() != null) {
				Event event = user.getActiveAttendance().getEvent();
				if (event != null) {
					attending.setText("Currently attending " + event.getTitle());
				}
			}
		}

		/**
		 * Must run before any method that touches the views; every field except countryCode and
		 * the mode flags is assigned here.
		 */
		private void connectFields(View view) {
			branding =  view.findViewById(R.id.branding);
			email = (EditText)view.findViewById(R.id.email);
			firstname = (EditText)view.findViewById(R.id.firstname);
			lastname = (EditText)view.findViewById(R.id.lastname);
			companyname = (EditText)view.findViewById(R.id.companyname);
			jobtitle = (EditText)view.findViewById(R.id.jobtitle);

			custom1 = (EditText)view.findViewById(R.id.custom1);
			custom2 = (EditText)view.findViewById(R.id.custom2);
			custom3 = (EditText)view.findViewById(R.id.custom3);
			custom4 = (EditText)view.findViewById(R.id.custom4);
			custom5 = (EditText)view.findViewById(R.id.custom5);

			groupSpinner = (Spinner)view.findViewById(R.id.groupSpinner);

			nickname = (EditText)view.findViewById(R.id.nickname);
			password = (EditText)view.findViewById(R.id.password);

			confirmpassword = (EditText)view.findViewById(R.id.confirmpassword);

			country = view.findViewById(R.id.country);
			countryflag = (ImageView)view.findViewById(R.id.countryflag);
			countryname = (Button)view.findViewById(R.id.countryname);

			terms = (Button)view.findViewById(R.id.terms);
			policy = (Button)view.findViewById(R.id.policy);
			unpair = (Button)view.findViewById(R.id.unpair);
			attending = (TextView)view.findViewById(R.id.attending);
			accepttermandprivacy = (TextView)view.findViewById(R.id.accepttermandprivacy);
			attend = (Button)view.findViewById(R.id.attend);
			register = (Button)view.findViewById(R.id.register);
			alreadyRegistered = (Button)view.findViewById(R.id.alreadyregistered);
			version = (TextView)view.findViewById(R.id.version);
			tracker = (TextView)view.findViewById(R.id.tracker);
			stepsuploaded = (TextView)view.findViewById(R.id.stepsuploaded);
			scansuploaded = (TextView)view.findViewById(R.id.scansuploaded);
			metric = (RadioGroup)view.findViewById(R.id.metric);
			miles = (RadioButton)view.findViewById(R.id.miles);
			kilometers = (RadioButton)view.findViewById(R.id.kilometers);

			separator = view.findViewById(R.id.separator);
			separator2 = view.findViewById(R.id.separator2);
            separator3 = view.findViewById(R.id.separator3);
			separator4 = view.findViewById(R.id.separator4);
		}

		/**
		 * Copies the stored user into the form; with no stored user, for example right after
		 * registration cleared it, the fields keep what they hold. Because countryCode is set from
		 * the user as well, a later save writes back the same code unless the picker changes it.
		 */
		private void loadUser() {
			User user = new UserService(getActivity()).getCurrentUser();
			if (user != null) {
				email.setText(user.getEmail());
				firstname.setText(user.getFirstName());
				lastname.setText(user.getLastName());
				companyname.setText(user.getCompanyName());
				jobtitle.setText(user.getJobTitle());

				custom1.setText(user.getCustom1());
				custom2.setText(user.getCustom2());
				custom3.setText(user.getCustom3());
				custom4.setText(user.getCustom4());
				custom5.setText(user.getCustom5());
				// A user without a group resets the spinner to the prompt entry at position 0.
				if (user.getGroup() != null) {
					selectSpinnerItemByValue(groupSpinner, user.getGroup());
				}
				else {
					groupSpinner.setSelection(0);
				}

				nickname.setText(user.getNickName());

				countryname.setText(user.getCountry());
				// The radio choice encodes the unit: metric users get kilometers, everyone else
				// miles; saveUser reverses this mapping.
				metric.check(user.isMetric() ? R.id.kilometers : R.id.miles);
				countryflag.setImageResource(CountryHelper.getFlagImageId(getActivity(), user.getCountryCode2()));

				countryCode = user.getCountryCode2();
			}
		}

		/**
		 * Selects the first adapter item whose text equals the value; if none matches, or there is
		 * no adapter, the current selection stays.
		 */
		private static void selectSpinnerItemByValue(Spinner spinner, String value) {
			if (spinner == null) { return; }

			@SuppressWarnings("unchecked")
			ArrayAdapter<String> adapter = (ArrayAdapter<String>)spinner.getAdapter();
			if (adapter == null) { return; }

			for (int x = 0; x < adapter.getCount(); x++) {
				if (adapter.getItem(x).toString().equals(value)) {
					spinner.setSelection(x);
					break;
				}
			}
		}

		/**
		 * Validates first and reports failure without contacting the service. Registration builds
		 * a new User from the form, while an update edits the stored current user, and the result
		 * reaches the callback through the service delegate after the progress dialog closes.
		 */
		private void saveUser(final SaveCallback callback) {
			hideKeyboard();
			if (!validateFields()) {
				Log.v(TAG,"Validation failed"); 
				callback.failure("Please complete required fields");
				return;
			}

			UserService userService = new UserService(getActivity());
			User user = userService.getCurrentUser();

			// user object may not exist yet, in the case of initial registration
			if (isRegistrationMode()) {
				// In registration the stored user is replaced by a fresh object, and only here is
				// email copied from the form, matching email being editable only in this mode.
				user = new User();
				user.setEmail(email.getEditableText().toString());
			}

			if (user != null) {
				Theme currentTheme =  new ThemeService(getActivity()).getCurrentTheme();

				user.setFirstName(firstname.getEditableText().toString());
				user.setLastName(lastname.getEditableText().toString());
				user.setCompanyName(companyname.getEditableText().toString());
				user.setJobTitle(jobtitle.getEditableText().toString());

				user.setCustom1(custom1.getEditableText().toString());
				user.setCustom2(custom2.getEditableText().toString());
				user.setCustom3(custom3.getEditableText().toString());
				user.setCustom4(custom4.getEditableText().toString());
				user.setCustom5(custom5.getEditableText().toString());
				// Labels come from the theme, so the saved custom values carry the names they were
				// entered under.
				String customLabels = currentTheme.getCustomLabels();
				if (customLabels != null) {
					user.setCustomLabels(customLabels);
				}

				// Position 0 is the prompt entry; the null check covers a spinner with nothing
				// selected. In either case the user's existing group is left as is.
				if ((groupSpinner.getSelectedItemPosition() != 0) && groupSpinner.getSelectedItem() != null) {
					user.setGroup(groupSpinner.getSelectedItem().toString());
				}
				user.setNickName(nickname.getEditableText().toString());
				user.setCountryCode2(countryCode);
				user.setCountry(countryname.getText().toString());

				// Empty password fields in update mode leave the stored password untouched,
				// because nothing is set on the user.
				if (password.getText().length() > 0 || confirmpassword.getText().length() > 0) {
					user.setPassword(password.getEditableText().toString());
					user.setPasswordConfirmation(confirmpassword.getEditableText().toString());
				}

				user.setMetric(metric.getCheckedRadioButtonId() == R.id.kilometers);

				final Dialogs.Progress progress = new Dialogs.Progress().setProgressTitle(
						isRegistrationMode() ? "Registering User" : "Updating Account Settings");
				progress.show(getFragmentManager(), "REGISTRATION_PROGRESS");

				userService.setServiceDelegate(new ServiceDelegate() {
					@Override
					public void serviceFailed(AbstractService service, String message) {
						progress.dismiss();
						callback.failure(message);
					}
					@Override
					public void serviceFinished(AbstractService service) {
						progress.dismiss();
						callback.success();
                    }
					@Override
					public void serviceProgress(AbstractService service, int operation) {	}
				});	
				// Registration needs the current event's activation code alongside the new user;
				// updates send only the user.
				if (isRegistrationMode()) {
					Event currentEvent = new EventService(getActivity()).getCurrentEvent();
					userService.registerUser(user, currentEvent.getActivationCode());
				}
				else {
					userService.updateCurrentUser(user);
				}
			} 
			else {
				Log.v(TAG,"currentUser should not be null"); 
			}
		}

		/**
		 * Does nothing when no view has focus, since there is no window token to hide the keyboard
		 * from.
		 */
		private void hideKeyboard() {
			View view = getActivity().getCurrentFocus();
			if (view != null) {
				InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);  
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}

		/**
		 * Checks run in a fixed order and stop at the first failure, so only one field shows an
		 * error at a time. Required fields are checked first, then the group choice, the email
		 * format, and finally the password rules.
		 */
		private boolean validateFields() {
			if (!validateNotEmpty(email)) { return false; }
			if (!validateNotEmpty(firstname)) { return false; }
			if (!validateNotEmpty(lastname)) { return false; }
			if (!validateNotEmpty(companyname)) { return false; }
			if (!validateNotEmpty(nickname)) { return false; }

			// Passwords are mandatory only in registration; in update mode they are checked below
			// only when one of the two fields was typed in.
			if (isRegistrationMode()) {
				if (!validateNotEmpty(password)) { return false; }
				if (!validateNotEmpty(confirmpassword)) { return false; }
			}

			if (groupSpinner.getVisibility() == View.VISIBLE) {
				// A visible spinner still on the prompt entry fails without setting an error text,
				// so only the generic failure message appears.
				if (groupSpinner.getSelectedItemPosition() == 0) { return false; }
			}

			if (!Patterns.EMAIL_ADDRESS.matcher(email.getText().toString()).matches()) { 
				email.setError("Invalid email address format"); 
				return false; 
			}
			else {
				email.setError(null);
			}

			// Example: "abc12" in both fields passes the match check but fails the length rule
			// with 5 characters; "abc123" with confirmation "abc124" fails on the mismatch before
			// length is checked.
			if (password.getText().length() > 0 || confirmpassword.getText().length() > 0) {
				if (!password.getText().toString().equals(confirmpassword.getText().toString())) { 
					confirmpassword.setError("Your passwords must match"); 
					return false; 
				}
				else {
					confirmpassword.setError(null);
				}

				if (password.getText().length() < 6) { 
					password.setError("Your password must be at least 6 characters in length"); 
					return false; 
				}
				else {
					password.setError(null);
				}
			}

			return true;
		}

		/**
		 * Fields not VISIBLE, such as ones hidden by the theme, count as valid; the error message
		 * is built from the field's hint, so custom-labelled fields report their theme label.
		 */
		private boolean validateNotEmpty(EditText editText) {
			if (editText.getVisibility() != View.VISIBLE) { return true; }
			if (editText.getText().length() == 0) {	
				editText.setError(editText.getHint() + " is required"); 
				return false; 
			}
			else {
				editText.setError(null); 
				return true;
			}
		}

		/**
		 * Maps the theme's hideable attributes to views; COUNTRY maps to the whole country row,
		 * and any attribute not listed yields null.
		 */
		private View getViewForAttribute(UserAttribute attribute) {
			switch (attribute) {
			case FIRSTNAME: return firstname; 
			case LASTNAME: return lastname; 
			case COMPANYNAME: return companyname; 
			case JOBTITLE: return jobtitle; 
			case COUNTRY: return country; 
			case GROUP: return groupSpinner;
			default: return null;
			}
		}

		/**
		 * Order matters: the nth custom label from the theme is shown in the nth field of this
		 * array.
		 */
		private EditText[] getCustomAttributeViews() {
			return new EditText[] {custom1, custom2, custom3, custom4, custom5};
		}
		
		/**
		 * Fields are only ever hidden here, never shown again, so a field hidden by one theme
		 * stays hidden until the view is re-created.
		 */
		private void hideUnusedAttributes() {
			ThemeService themeService = new ThemeService(getActivity());
			Theme theme = themeService.getCurrentTheme();

			Set<UserAttribute> hiddenUserAttributeSet = theme.getHiddenUserAttributeSet();
			for (UserAttribute hiddenUserAttribute : hiddenUserAttributeSet) {
				View attributeView = getViewForAttribute(hiddenUserAttribute);
				attributeView.setVisibility(View.GONE);
			}
		}

		/**
		 * The custom fields are revealed in order, one per theme label, with the label as the
		 * hint; for two labels only custom1 and custom2 become visible and custom3 to custom5 keep
		 * their layout visibility.
		 */
		private void showCustomAttributes() {
			ThemeService themeService = new ThemeService(getActivity());
			Theme theme = themeService.getCurrentTheme();

			int position = 0;
			List<String> customLabels = theme.getCustomLabelList();
            for (String customLabel : customLabels) {
                EditText attributeEditText = getCustomAttributeViews()[position];
                attributeEditText.setVisibility(View.VISIBLE);
                attributeEditText.setHint(customLabel);
                position++;
            }
		}

		/**
		 * Turns the terms-acceptance text into a message with clickable words; the spans are
		 * passed terms first, then privacy, alongside the link words from the string array.
		 */
		public void setupTermsAndPrivacyLinks() {
			// fragment may not exist yet
			final FragmentActivity activity = getActivity();
			if (activity == null) { return; }

			// The theme is captured once, so the links open the URLs of the theme current when the
			// links were built.
			final Theme theme = new ThemeService(activity).getCurrentTheme();

			Resources resources = getResources();
			String message = resources.getString(R.string.terms_and_privacy);
			String[] linkWords = resources.getStringArray(R.array.terms_privacy_links);
			ClickableSpan termsClick = new ClickableSpan() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent (getActivity(), WebViewActivity.class);
					intent.putExtra("Title","Terms Of Use");
					intent.putExtra("ContentUrl",theme.getTermsURL().toString());
					startActivity(intent);
				}
			};
			ClickableSpan privacyClick = new ClickableSpan() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent (getActivity(), WebViewActivity.class);
					intent.putExtra("Title","Privacy Policy");
					intent.putExtra("ContentUrl",theme.getPrivacyURL().toString());
					startActivity(intent);
				}
			};

			ClickableTextViewHelper.createLink(
					accepttermandprivacy, message, linkWords, new ClickableSpan[] { termsClick,  privacyClick });
		}
	}
}
