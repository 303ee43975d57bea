/*
 * Runs the screen for creating or updating an account. The email, password, birth date, state and
 * sync choice are filled in from the application object and checked when the button is tapped.
 * Valid values are written back to the application object, and a background task then posts them
 * to the register endpoint and shows the server's reply in a dialog. The birth date moves through
 * static fields that the static date picker fragment writes and the click handler reads. The
 * values must be saved to the application object before the task runs, because the request reads
 * them from there and not from the fields.
 */
package com.talbetix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.squareup.okhttp.FormEncodingBuilder;
import com.tapjoy.TapjoyConnect;

import com.talbetix.android.utils.ApiUrls;
import com.talbetix.android.utils.HttpUtils;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class CreateAccount extends BaseActivity {
	
    /** The app bar and toolbar of the activity. */
    private AppBarLayout appBar;
    private Toolbar toolbar;
	
	/** The currently selected date. */
	private static Button birthDateButton;
	/**
	 * Static so the static DatePickerFragment can set it. It holds the date as formatted for
	 * display, and that same text is what gets stored and sent as the birth date.
	 */
	private static String birthDate;
	
	/**
	 * Static context used by the date fragment and the spinner adapter for formatting and
	 * inflating. It is set in onCreate, so it refers to the most recently created instance.
	 */
	private static Context currentActivity;
	
	/**
	 * Starts as the stored setting and becomes 1 or 0 once the switch is toggled.
	 */
	private int syncWines;
	
	/** The email and password fields. */
    private EditText emailField;
    private EditText passwordField;
    
	/** The selected state. */
	private String state;
	
	private TalbeTixApplication app;
	
	/**
	 * Starts the screen with no extras; all prefilled values come from the application object in
	 * onCreate.
	 */
	public static void start(Activity activity) {
		final Intent intent = new Intent(activity, CreateAccount.class);
		activity.startActivity(intent);
	}
	
	/**
	 * method to validate email address
	 */
	private boolean isValidEmail(CharSequence target) {
	    // The whole text must match Android's built-in email pattern, not just part of it.
	    return Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        com.c.a.a_2.a("CreateAccount");
        currentActivity = this;
        setContentView(R.layout.create_account);
        // Keeps the soft keyboard hidden on entry even though the first field is editable.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        //start activity with transition 
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.fade_out);
		app = (TalbeTixApplication) getApplication();
        appBar = (AppBarLayout) findViewById(R.id.appbar);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        
        if (getSupportActionBar() != null) {
        	getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_with_logo);
        	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        	getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
            
		emailField = (EditText)findViewById(R.id.email_address);
		// Prefilled from stored values, so after a valid submit, reopening the screen shows what
		// was entered.
		emailField.setText(app.getEmailAddress());
		passwordField = (EditText)findViewById(R.id.password);
		passwordField.setText(app.getPassword());
		birthDateButton = (Button)findViewById(R.id.birth_date);
		birthDate = app.getBirthDate();
		if (birthDate != null) {
			// the label is only shown on the button, the stored date stays plain
			birthDateButton.setText(getResources().getString(R.string.birth_date_text) + birthDate);
		} else {
			birthDateButton.setText(getResources().getString(R.string.birth_date_hint));
		}
		Spinner spinner = (Spinner) findViewById(R.id.location_spinner);
		spinner.setAdapter(new StateSpinnerAdapter(this, R.layout.state_spinner_layout_white, getResources().getStringArray(R.array.state_array)));
		
		String[] stateArray = getResources().getStringArray(R.array.state_array);
		// indexOf gives -1 when the saved state is null or not in the array. Index 0 is the
		// no-selection entry that onClick ignores, so only 1 and above are restored; for example a
		// missing saved state gives -1 and falls back to 0.
		int pos = Arrays.asList(stateArray).indexOf(app.getSavedUserState());
		
		if (pos >= 1 && pos <= stateArray.length) {
			spinner.setSelection(pos);
		} else {
			spinner.setSelection(0);
		}
		
		Switch syncWinesButton = (Switch) findViewById(R.id.sync_wines_button);
		// Keeps the raw stored value until the switch is toggled, so a stored value other than 0
		// or 1 is saved back unchanged if the user never touches the switch.
		syncWines = app.getSyncWines();
		// Any non-zero stored setting shows the switch as on.
		if (app.getSyncWines() == 0) {
			syncWinesButton.setChecked(false);
		} else {
			syncWinesButton.setChecked(true);
		}
		
		syncWinesButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		      if (isChecked) {
					syncWines = 1;
				} else {
					syncWines = 0;
				}

		    }
	  
		});
		
		CardView createAccountButton = (CardView) findViewById(R.id.create_account_button);
		TextView createAccountText = (TextView) findViewById(R.id.create_account_text);
		// A non-empty stored email switches the label to the update text. Both labels lead to the
		// same register request.
		if (app.getEmailAddress() != null && app.getEmailAddress().length() > 0) {
			createAccountText.setText(getResources().getString(R.string.update_account));
		} else {
			createAccountText.setText(getResources().getString(R.string.register));
		}

		createAccountButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				try {
					String errorMessage = "";
					
					// Cleared on every tap so a state from an earlier tap does not survive when
					// the spinner is back at position 0.
					state = null;

					if (spinner.getSelectedItemPosition() != 0) {
						state = stateArray[spinner.getSelectedItemPosition()];
					}

				    // All four values must be present before the email format is checked, so the
				    // missing-fields message wins. For example, if every field is filled but the
				    // email is "abc", the please_provide_email message is shown.
				    if (TextUtils.isEmpty(emailField.getText()) || emailField.getText().toString().length() == 0
				    	|| TextUtils.isEmpty(passwordField.getText()) || passwordField.getText().toString().length() == 0
				    	|| TextUtils.isEmpty(state) || state.length() == 0
				    	|| birthDate == null || birthDate.length() == 0) {
					    	errorMessage = getResources().getString(R.string.registration_error_text);
				    } else if (!isValidEmail(emailField.getText())) {
				    	errorMessage = getResources().getString(R.string.please_provide_email);
				    }
				    
			        SimpleDateFormat formatter = new SimpleDateFormat("M/d/yyyy");
					formatter.setLenient(false);
					
					// A non-empty message shows an error dialog whose OK button only dismisses it.
					// Nothing is saved in that case.
					if (!TextUtils.isEmpty(errorMessage) && errorMessage.length() > 0) {
						AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(CreateAccount.this, R.style.AlertDialogButton));
						AlertDialog dialogMessage = builder.setTitle(R.string.registration_error)
				           		.setMessage(errorMessage)
				           		.setIcon(R.drawable.ic_hello_vino)
				           		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				           			public void onClick(DialogInterface dialog, int id) {}
				           		})
				           		.create();
						
						dialogMessage.show();	
					} else {
				       	// Written to the application object first because RegisterTask reads every
				       	// value back from there.
				       	app.setEmailAddress(emailField.getText().toString());
				       	app.setPassword(passwordField.getText().toString());
				       	app.setBirthDate(birthDate);
				       	app.saveUserState(state);
				       	app.setSyncWines(syncWines);
				       	// The request is sent only when the network is up and a bridge token
				       	// exists. Otherwise the values stay saved locally and no dialog appears.
				       	if (app.isNetworkAvailable() && app.getBridgeToken() != null) {
							RegisterTask registerTask = new RegisterTask();
							registerTask.execute(new String[0]);
				       	}
					}
				} catch (Exception e) {
		        	// Any exception in the handler is only printed, so the tap has no visible
		        	// effect.
		        	e.printStackTrace();
		        }	
			}
		});
	}
	
    /**
     * Builds a new row for every position and ignores convertView, using the same layout for the
     * closed spinner and its dropdown.
     */
    private class StateSpinnerAdapter extends ArrayAdapter<String> {
        public StateSpinnerAdapter (Context context, int textViewResourceId, String[] objects) {
            super(context, textViewResourceId, objects);
        }

        public View getStateView(final int position, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(currentActivity);
			View layout =
				(inflater.inflate(R.layout.state_spinner_layout_white, parent, false));

			TextView stateName = (TextView) layout.findViewById(R.id.state_name);
			
			// The text is read again from the resource array, not from the adapter's items. It
			// matches only because the adapter is built from that same array.
			stateName.setText(getResources().getStringArray(R.array.state_array)[position]);

			return layout;
			
		}
		
		@Override
		public View getDropDownView(final int position, final View convertView,
			final ViewGroup parent) {
			return getStateView(position, parent);
		}
		
		@Override
		public View getView(final int position, final View convertView,
			final ViewGroup parent) {
			return getStateView(position, parent);
		}
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Every menu item, including Up, closes the screen with the reverse of the opening
    	// transition.
    	finish();
    	overridePendingTransition(R.anim.fade_in, R.anim.slide_out_bottom);
        return true;
    }
    
    /**
	 * Displays a {@code DatePickerDialog}.
	 */
	public void showDatePickerDialog(final View view) {
		(new DatePickerFragment()).show(getSupportFragmentManager(), "datePicker");
	}
	
	/**
	 * Implementation of the {@link DatePickerDialog} as a fragment.
	 */
	public static class DatePickerFragment extends DialogFragment
		implements DatePickerDialog.OnDateSetListener {

		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState) {
			// The picker always opens at today's date, not at a birth date that was chosen
			// earlier.
			final Calendar calendar = Calendar.getInstance();
			final int year = calendar.get(Calendar.YEAR);
			final int month = calendar.get(Calendar.MONTH);
			final int day = calendar.get(Calendar.DAY_OF_MONTH);
			return new DatePickerDialog(getActivity(), this, year, month, day);
		}

		@Override
		public void onDateSet(final DatePicker view, final int year, final int month,
			final int day) {
			SimpleDateFormat formatter = new SimpleDateFormat("M/d/yyyy");
			Date date = null;
			try {
				// DatePicker months count from zero, so one is added. For example, March 5, 2000
				// arrives as month 2 and is built as "3/5/2000".
				date = formatter.parse((month + 1) + "/" + day + "/" + year);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The stored birth date uses the device locale's date format, not M/d/yyyy, so the
			// text sent as dob depends on the device settings.
			DateFormat format = android.text.format.DateFormat.getDateFormat(currentActivity);
			// Writes to the static button from the most recent onCreate, then keeps the same
			// formatted text in birthDate.
			birthDateButton.setText(getResources().getString(R.string.birth_date_text) + format.format(date));
			birthDate = format.format(date);
		}
	}
    
    /**
     * doInBackground runs the request off the main thread, and onPostExecute passes the returned
     * text to showResult on the main thread.
     */
    private class RegisterTask extends AsyncTask {
     
        /**
         * Returns the response text, or the connection error title when the request throws
         * IOException.
         */
        protected String doRegister(String... str) {
        	String responseText = null;
        	try {
        		
                FormEncodingBuilder requestData = new FormEncodingBuilder();
                // Only the token and the location fall back to an empty string; the other values
                // are sent as stored.
                requestData.add("hvToken", app.getBridgeToken() != null ? app.getBridgeToken() : "");
                requestData.add("geo", app.getLocationText() != null ? app.getLocationText() : "");
                requestData.add("email", app.getEmailAddress());
                requestData.add("pw", app.getPassword());
                requestData.add("state", app.getSavedUserState());
                requestData.add("dob", app.getBirthDate());
                requestData.add("syncWines", Integer.toString(app.getSyncWines()) != null ? Integer.toString(app.getSyncWines()) : "");

    			HttpUtils httpUtils = new HttpUtils();
    			// The URL is built from the application object, and the response body text becomes
    			// the result.
    			responseText = httpUtils.postRequest(ApiUrls.getRegisterUrl(app), requestData);

        	} catch (IOException e) {
        		e.printStackTrace();
        		// A connection failure returns the connection_error text, which showResult then
        		// shows as a dialog title like any other non-success reply.
        		responseText = getResources().getString(R.string.connection_error);
        	}
			return responseText;
        }       

        @Override
        protected Object doInBackground(Object[] params) {
            // Nothing is read from params; every value comes from the application object.
            return doRegister((String[]) params);
        }
     
        @Override
        protected void onPostExecute(Object result) {
           showResult((String) result);
        }
     
        protected void showResult(String resultString) {
        	
        	AlertDialog dialogMessage = null;
        	
    		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(CreateAccount.this, R.style.AlertDialogButton));
    		
    		if (resultString != null && resultString.length() > 0) {
    			// Success is detected only when the whole response exactly equals the
    			// registration_successful string resource.
    			if (resultString.equals(getResources().getString(R.string.registration_successful))) {
                    // save the date the user registered
                    Calendar cal = Calendar.getInstance();
                    SimpleDateFormat formatter = new SimpleDateFormat("MM-dd-yyyy");
                    // The registration day is stored as month-day-year with two-digit month and
                    // day, and the log-in state is set before the dialog shows.
                    app.setRegisterDate(formatter.format(cal.getTime()));
                    app.setLogInState("loggedIn");
                    TapjoyConnect.requestTapjoyConnect(CreateAccount.this, "YOUR_TAPJOY_APP_ID", "YOUR_TAPJOY_SECRET_KEY");
                    // Reports the registration to the Tapjoy and AppsFlyer libraries before the
                    // success dialog is shown.
                    AppsFlyerLib.sendTrackingWithEvent(getApplicationContext(), "registration", ""); 
                    try {
                    	dialogMessage = builder.setTitle(R.string.create_account_success)
  			               .setMessage(R.string.create_account_success_text)
  			               .setIcon(R.drawable.ic_hello_vino)
  			               .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
  			                   public void onClick(DialogInterface dialog, int id) {
  			                	   // Closing the dialog also closes the screen.
  			                	   finish();
  			                   }
  			               })
  			               .create();

  			       dialogMessage.show();
                    } catch (Exception e) {
                    	e.printStackTrace();
                    }
    			} else {
	           		try {
	           			// Any other non-empty reply becomes the dialog title, and OK closes the
	           			// screen as well. A null or empty reply shows nothing and leaves the
	           			// screen open.
	           			dialogMessage = builder.setTitle(resultString)
	  		               .setIcon(R.drawable.ic_hello_vino)
	  		               .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	  		                   public void onClick(DialogInterface dialog, int id) {
	  		                	   finish();
	  		                   }
	  		               })
	  		               .create();
	           			
	           			dialogMessage.show();
	           		} catch (Exception e) {
	           			e.printStackTrace();
					}			
    			}
    		}
    		
        }
    }

}
