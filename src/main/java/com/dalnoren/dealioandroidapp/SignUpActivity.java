/*
 * Runs the sign-up form: it collects and validates profile fields, confirms the phone number
 * through an Account Kit phone login, then posts the form to the edit-user URL with OkHttp.
 * validateAndSubmit stores the entered phone parts and email in fields, the confirmation panel
 * starts verification, onActivityResult fetches the verified account and posts a Message, and
 * messageHandler compares the verified number with the entered one before calling registerUser.
 * Every network and Account Kit result reaches the UI as a Message whose what code picks the
 * branch: 0 success, 1 error alert, 5 verified phone, 6 verified email. When launched with a
 * social_login_data bundle the form is prefilled and locked and no password is required. On
 * success the activity finishes with RESULT_OK and an intent carrying the email and register type,
 * plus the password for custom sign-ups.
 */
package com.dalnoren.dealioandroidapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.facebook.accountkit.Account;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitCallback;
import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.PhoneNumber;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginType;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.hbb20.CountryCodePicker;
import com.onesignal.OneSignal;
import com.dalnoren.dealioandroidapp.customviews.CheckableLinearLayout;
import com.dalnoren.dealioandroidapp.api.AppUtils;
import com.dalnoren.dealioandroidapp.api.CityArrays;
import com.dalnoren.dealioandroidapp.api.ApiUtils;
import com.dalnoren.dealioandroidapp.auth.AppPreferences;
import com.dalnoren.dealioandroidapp.auth.AuthManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class SignUpActivity extends AppCompatActivity {

    /**
     * Request code for the phone-number login started by startPhoneVerification; onActivityResult
     * reads its result as a verified phone and posts it to messageHandler as what=5.
     */
    private static final int FB_LOGIN_FREE_SIGNUP = 99;
    /**
     * Request code whose result onActivityResult reads as a verified email and posts as what=6;
     * the handler then starts phone verification when that email matches the entered one.
     */
    private static final int FB_LOGIN_REFERRAL_CODE = 100;

    /**
     * Date picker dialog for the birth date. It reaches the hosting activity through the context
     * saved in onAttach, so it has to be shown from a SignUpActivity; any other host makes the
     * cast in updateDobField throw, and the catch there only prints the stack trace.
     */
    public static class DobPickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        /**
         * The date fields start at today's date, so the picker opens on today; month holds
         * Calendar's 0-based value until onDateSet replaces it with a 1-based one.
         */
        Calendar calendar = Calendar.getInstance();

        Context activityContext;
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        /**
         * Turns the stored day, month and year into the dd-MMM-yyyy text that isOldEnough later
         * parses, going through an MM/dd/yyyy string so SimpleDateFormat builds the Date. Both
         * formats use the default locale, as does isOldEnough, so the month name written here is
         * the one parsed there.
         */
        private void updateDobField(String nameTag) {

            SimpleDateFormat mdyFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
            SimpleDateFormat ourFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault());

            try {
                Date dob = mdyFormat.parse(month + "/" + day + "/" + year);
                String formattedDob = ourFormat.format(dob);
                // Only the tag "dob", which the dob button passes when showing the fragment,
                // writes to dobField; any other tag formats the date but drops the result.
                if (nameTag.equalsIgnoreCase("dob")) {
                    if (((SignUpActivity) activityContext).dobField != null) {
                        ((SignUpActivity) activityContext).dobField.setText(formattedDob);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            activityContext = context;
        }

        // Use the current date as the default date in the picker
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Create a new instance of DatePickerDialog and return it
            DatePickerDialog datePickerDialog = new DatePickerDialog(activityContext, this, year, month, day);
            // Caps the picker at the current moment so a future birth date cannot be chosen.
            datePickerDialog.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());

            return datePickerDialog;

        }

        /**
         * DatePicker reports a 0-based month; adding 1 gives the 1-based month that the MM pattern
         * in updateDobField expects, and getTag returns the tag given to show.
         */
        public void onDateSet(DatePicker view, int year, int month, int day) {
            this.year = year;
            this.month = month + 1;
            this.day = day;
            updateDobField(getTag());
        }
    }

    /**
     * Brings every background result back to the thread that created the activity, which is the
     * main thread, because OkHttp runs enqueue callbacks on its own threads and views must only be
     * changed on the main thread. With no Looper argument the Handler uses the creating thread's.
     * The progress card is hidden before the switch, so any message, even one with an unknown
     * code, unblocks the screen; returning true marks the message handled.
     */
    public Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            hideProgress();

            switch (msg.what) {
                case 0: {

                    Bundle data = msg.getData();
                    if (data != null) {

                        // Tags the OneSignal user with today's date in day-first dd-MM-yyyy form.
                        OneSignal.sendTag("registered_on", new SimpleDateFormat("dd-MM-yyyy").format(new Date()));

                        // Custom sign-ups also return the password in the result intent; every
                        // other register type returns only the email and register_type.
                        if (registerType.equalsIgnoreCase("custom")) {
                            String email = data.getString("email");
                            String password = data.getString("password");
                            Intent i = new Intent();
                            i.putExtra("email", email);
                            i.putExtra("password", password);
                            i.putExtra("register_type", registerType);
                            OneSignal.sendTag("email", email);
                            setResult(Activity.RESULT_OK, i);
                            finish();
                        } else {
                            String email = data.getString("email");
                            Intent i = new Intent();
                            i.putExtra("email", email);
                            i.putExtra("register_type", registerType);
                            OneSignal.sendTag("email", email);
                            setResult(Activity.RESULT_OK, i);
                            finish();
                        }
                    }
                    break;
                }
                // Error path: any failure posted with a title and message ends up in a
                // single-button alert, and the form stays as filled.
                case 1: {
                    Bundle data = msg.getData();
                    if (data != null) {
                        String title = data.getString("title");
                        String message = data.getString("message");
                        showAlert(title, message);
                    }
                    break;
                }
                // Verified phone from Account Kit. The comparison with fullPhoneNumber ignores
                // case; on a match the OneSignal ids are fetched first so the player id is in
                // preferences before registerUser reads it.
                case 5: {
                    Bundle data = msg.getData();
                    if (data != null) {
                        final String phone = data.getString("phone");
                        if (phone != null) {
                            if (phone.equalsIgnoreCase(fullPhoneNumber)) {
                                OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
                                    @Override
                                    public void idsAvailable(String userId, String registrationId) {
                                        // registerUser runs whether or not an id came back; only a
                                        // non-null id is saved and tagged.
                                        if (userId != null) {
                                            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("player_id", userId).apply();
                                            OneSignal.sendTag("player_id", userId);
                                            registerUser(phone);
                                        } else {
                                            registerUser(phone);
                                        }
                                    }
                                });
                            } else {

                                // A different verified number is judged by its first three
                                // characters only. Example: entered +62111 and verified +62222
                                // share "+62", so the user is asked whether to register with the
                                // verified number; +62111 against +65111 differ, so an alert asks
                                // them to change the number and retry.
                                String validatedCode = phone.substring(0, 3);
                                String enteredCode = fullPhoneNumber.substring(0, 3);

                                if (validatedCode.equalsIgnoreCase(enteredCode)) {
                                    String warningMessage = "You have entered " + fullPhoneNumber + ", but validated " + phone + ".\n\nDo you want to use " + phone + " for your account.\n\nClick Yes to proceed. Click No to re-try.";
                                    showPhoneConfirmDialog("Warning", warningMessage, phone);
                                } else {
                                    String warningMessage = "You have entered " + fullPhoneNumber + ", but validated " + phone + ".\n\nClick Ok to change the number and try again.";
                                    showAlert("Warning", warningMessage);
                                }

                            }
                        }
                    }
                    break;
                }
                // Verified email: a match with the entered email, ignoring case, moves on to phone
                // verification with the phone parts saved by validateAndSubmit; any other email
                // shows an alert and the flow stops there.
                case 6: {
                    Bundle data = msg.getData();
                    if (data != null) {
                        String validatedEmail = data.getString("email");
                        if (validatedEmail != null) {
                            if (validatedEmail.equalsIgnoreCase(email)) {
                                startPhoneVerification(localPhoneNumber, countryCodeWithPlus, countryCode);
                            } else {
                                String warningMessage = "You have entered " + email + ", but validated " + validatedEmail + ".\n\nClick Ok to change the email and try again.";
                                showAlert("Warning", warningMessage);
                            }
                        }
                    }
                    break;
                }
                default: {

                    break;
                }
            }
            return true;
        }
    });

    /**
     * Overlay shown by showProgress while the registration request runs and hidden by hideProgress
     * when its result message arrives.
     */
    CardView progressCard;
    /**
     * In-layout confirmation panel; its yes and no views are rebound each time showConfirmPopUp
     * runs.
     */
    View confirmationPopUp;


    Resources resources;

    TextView maleLabel, femaleLabel;
    TextView yesLabel, noLabel;

    EditText firstNameField, lastNameField, emailField, passwordField, phoneField, dobField;
    EditText streetField;
    EditText referralCodeField;
    ImageButton dobButton;
    CountryCodePicker countryCodePicker;
    Button signUpButton;
    Toolbar toolbar;
    TextInputLayout passwordLayout;

    AppCompatSpinner stateSpinner;
    AppCompatSpinner citySpinner;

    /**
     * Lowercase values sent as the gender and smoker form fields, set only by the option click
     * handlers; they stay null until a choice is made, and validateAndSubmit checks the selected
     * flags before registration can start.
     */
    String genderValue;
    String smokerValue;
    /**
     * Stays empty unless the social login data carries an avatar, and is sent as the avatar form
     * field.
     */
    String avatarUrl = "";

    /**
     * Copies of the validated email and phone parts taken when validation passes; messageHandler
     * compares verified values against these, so they have to be set before verification starts.
     */
    private String email;
    private String fullPhoneNumber;
    private String countryCode;
    private String countryCodeWithPlus;
    private String localPhoneNumber;


    /**
     * Sent to the server and returned to the caller; stays "custom" unless social login data
     * supplies register_type.
     */
    private String registerType = "custom";

    /**
     * Set once the user agrees to continue without a referral code, so the next validateAndSubmit
     * pass gets past that check; nothing here sets it back to false.
     */
    private boolean referralCodeSkipped = false;
    /**
     * True when launched with social login data; it turns off both password checks in
     * validateAndSubmit.
     */
    private boolean fromSocialLogin = false;


    TextView acceptTermsText;

    CheckableLinearLayout maleOption, femaleOption;
    CheckableLinearLayout yesOption, noOption;

    /**
     * Paired flags that the option click handlers keep mutually exclusive; validateAndSubmit
     * requires one flag of each pair to be set.
     */
    private boolean maleSelected, femaleSelected;
    private boolean smokerYesSelected, smokerNoSelected;


    /**
     * Opens Account Kit's phone login prefilled with the entered number and asks for a token
     * response; the outcome comes back through onActivityResult under FB_LOGIN_FREE_SIGNUP.
     */
    private void startPhoneVerification(String number, String countryCodeWithPlus, String countryCode) {

        // PhoneNumber takes the country code with its plus sign and the local digits as separate
        // parts.
        PhoneNumber phoneNumber = new PhoneNumber(countryCodeWithPlus, number, "");

        Intent intent = new Intent(SignUpActivity.this, AccountKitActivity.class);

        AccountKitConfiguration.AccountKitConfigurationBuilder builder =
                new AccountKitConfiguration.AccountKitConfigurationBuilder(
                        LoginType.PHONE, AccountKitActivity.ResponseType.TOKEN
                );
        AccountKitConfiguration configuration = builder.setInitialPhoneNumber(phoneNumber).build();

        intent.putExtra(AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION, configuration);
        startActivityForResult(intent, FB_LOGIN_FREE_SIGNUP);

    }


    /**
     * Shows the panel and rebinds both buttons on every call, replacing earlier listeners; yes
     * starts verification with the phone parts stored by validateAndSubmit, no only hides the
     * panel.
     */
    private void showConfirmPopUp(final String phone) {

        confirmationPopUp.setVisibility(View.VISIBLE);

        TextView yesView = confirmationPopUp.findViewById(R.id.signOut_yes);
        final TextView noView = confirmationPopUp.findViewById(R.id.signOut_no);

        noView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmationPopUp.setVisibility(View.GONE);
            }
        });

        yesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmationPopUp.setVisibility(View.GONE);
                startPhoneVerification(localPhoneNumber, countryCodeWithPlus, countryCode);
            }
        });
    }

    /**
     * Yes means continue without a referral code: it sets referralCodeSkipped and reruns
     * validateAndSubmit, which then passes the referral check; No only closes the dialog so the
     * user can type a code.
     */
    private void showReferralCodeDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(resources.getString(R.string.alert));
        builder.setMessage(resources.getString(R.string.referral_code_alert));

        builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                referralCodeSkipped = true;
                validateAndSubmit();
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        // Asks for the soft keyboard to be shown with the dialog; create has already built the
        // dialog's window here.
        alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alert.show();
    }

    /**
     * Shown when isOldEnough fails; closing it leaves the form unchanged so the birth date can be
     * corrected.
     */
    private void showAgeRestrictionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(resources.getString(R.string.alert));
        builder.setMessage("You should be atleast 18 Years to Sign up for this application.");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alert.show();
    }

    /**
     * Yes registers with the number Account Kit verified instead of the typed one; No closes the
     * dialog so the user can verify again.
     */
    private void showPhoneConfirmDialog(String title, String message, final String validatedPhone) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                registerUser(validatedPhone);
            }
        });

        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alert.show();
    }

    /**
     * Checks fields in a fixed order and stops at the first failure, marking only that field or
     * showing one toast or dialog, so the user sees one problem at a time. Only the email is
     * trimmed; the other fields are checked as typed. When every check passes it saves the phone
     * parts and email that messageHandler later compares against, then shows the confirmation
     * panel.
     */
    private void validateAndSubmit() {

        String firstName = firstNameField.getText().toString();
        String lastName = lastNameField.getText().toString();
        String emailAddress = emailField.getText().toString().trim();
        String passwordString = passwordField.getText().toString();
        String phoneString = phoneField.getText().toString();
        String dob = dobField.getText().toString();
        String street = streetField.getText().toString();

        String referralCode = referralCodeField.getText().toString();

        if (TextUtils.isEmpty(firstName)) {
            firstNameField.setError(getResources().getString(R.string.first_name_cannot_be_empty));
        } else if (TextUtils.isEmpty(lastName)) {
            lastNameField.setError(getResources().getString(R.string.last_name_cannot_be_empty));
        } else if (TextUtils.isEmpty(emailAddress)) {
            emailField.setError(getResources().getString(R.string.email_cannot_be_empty));
        } else if (!android.util.Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches()) {
            emailField.setError(getResources().getString(R.string.email_not_valid));
        } else if (!fromSocialLogin && TextUtils.isEmpty(passwordString)) {
            // Password rules apply only to custom sign-ups; for social logins the field is hidden
            // and disabled in onCreate.
            passwordField.setError(getResources().getString(R.string.password_cannot_be_empty));
        } else if (!fromSocialLogin && passwordString.length() < 6) {
            passwordField.setError(getResources().getString(R.string.password_character_limit));
        } else if (TextUtils.isEmpty(phoneString)) {
            phoneField.setError(getResources().getString(R.string.phone_number_cannot_be_empty));
        } else if (phoneString.length() < 9 || phoneString.length() > 12) {
            // The length counts the local number without the country code: 9 to 12 characters
            // pass, so 8 or 13 fail.
            phoneField.setError(getResources().getString(R.string.phone_number_wrong_format));
        } else if (TextUtils.isEmpty(dob)) {
            dobField.setError(getResources().getString(R.string.date_of_birth_cannot_be_empty));
        } else if (!isOldEnough(dob)) {
            // isOldEnough also returns false when the text cannot be parsed, so an unparseable
            // date shows this age dialog too.
            showAgeRestrictionDialog();
        } else if (stateSpinner.getSelectedItemPosition() == 0) {
            // Position 0 of each spinner counts as no choice; the city adapter is rebuilt whenever
            // the state changes.
            Toast.makeText(this, getResources().getString(R.string.state_cannot_be_empty), Toast.LENGTH_LONG).show();
        } else if (citySpinner.getSelectedItemPosition() == 0) {
            Toast.makeText(this, getResources().getString(R.string.city_cannot_be_empty), Toast.LENGTH_LONG).show();
        } else if (TextUtils.isEmpty(street)) {
            streetField.setError(getResources().getString(R.string.street_cannot_be_empty));
        } else if (!maleSelected && !femaleSelected) {
            Toast.makeText(this, getResources().getString(R.string.gender_cannot_be_empty), Toast.LENGTH_LONG).show();
        } else if (!smokerYesSelected && !smokerNoSelected) {
            Toast.makeText(this, getResources().getString(R.string.smoker_cannot_be_empty), Toast.LENGTH_LONG).show();
        } else if (TextUtils.isEmpty(referralCode) && !referralCodeSkipped) {
            // An empty referral code first triggers the yes/no dialog; after the user says yes,
            // referralCodeSkipped lets this branch be skipped.
            showReferralCodeDialog();
        } else {

            // fullPhoneNumber joins the country code and the local digits, e.g. "+62" and
            // "81234567" give "+6281234567", which is the value the verified number is compared
            // with.
            fullPhoneNumber = countryCodePicker.getSelectedCountryCodeWithPlus() + phoneString;
            localPhoneNumber = phoneString;
            countryCodeWithPlus = countryCodePicker.getSelectedCountryCodeWithPlus();
            countryCode = countryCodePicker.getSelectedCountryCode();
            email = emailAddress;

            showConfirmPopUp(fullPhoneNumber);
        }
    }

    /**
     * Both Account Kit request codes are handled the same way: errors and cancellations are only
     * logged, and a success fetches the current account asynchronously and posts its phone or
     * email to messageHandler, which does the comparison.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == FB_LOGIN_FREE_SIGNUP) {

            AccountKitLoginResult result = data.getParcelableExtra("account_kit_log_in_result");

            if (result.getError() != null) {

                // Errors and cancellations end the flow with a log line only; the form stays as it
                // was and the user can submit again.
                String msg = result.getError().getErrorType().getMessage();
                Log.w("DealIO", "Login Error: " + msg);

            } else if (result.wasCancelled()) {
                Log.w("DealIO", "Login Cancelled");

            } else {

                // The account lookup is asynchronous; its callback wraps the phone in a what=5
                // message so the comparison with the entered number runs in the handler.
                AccountKit.getCurrentAccount(new AccountKitCallback<Account>() {
                    @Override
                    public void onSuccess(Account account) {

                        String id = account.getId();
                        String phone = account.getPhoneNumber().toString(); // Returns a phone number

                        Log.d("DealIO", "Phone Number: " + phone);

                        Bundle b = new Bundle();
                        b.putString("phone", phone);

                        Message msg = new Message();
                        msg.setData(b);
                        msg.what = 5;

                        messageHandler.sendMessage(msg);
                    }

                    @Override
                    public void onError(AccountKitError accountKitError) {

                        Log.d("DealIO", "Error: " + accountKitError.getUserFacingMessage());

                        // The toast is the only feedback the user gets when the account lookup
                        // fails.
                        Toast.makeText(SignUpActivity.this, "Unable to verify your phone number. Please try again.", Toast.LENGTH_LONG).show();
                    }
                });
            }
        } else if (requestCode == FB_LOGIN_REFERRAL_CODE) {

            AccountKitLoginResult result = data.getParcelableExtra("account_kit_log_in_result");

            if (result.getError() != null) {

                String msg = result.getError().getErrorType().getMessage();
                Log.w("DealIO", "Login Error: " + msg);

            } else if (result.wasCancelled()) {
                Log.w("DealIO", "Login Cancelled");

            } else {

                // The verified email is read from the Account Kit account and posted as what=6.
                AccountKit.getCurrentAccount(new AccountKitCallback<Account>() {
                    @Override
                    public void onSuccess(Account account) {

                        String emailString = account.getEmail();

                        Bundle b = new Bundle();
                        b.putString("email", emailString);

                        Message msg = new Message();
                        msg.setData(b);
                        msg.what = 6;

                        messageHandler.sendMessage(msg);

                        // Logs out of Account Kit after reading the email, on success and on error
                        // alike, so this lookup does not keep the Account Kit session.
                        AccountKit.logOut();

                    }

                    @Override
                    public void onError(AccountKitError error) {

                        String errorString = error.getUserFacingMessage();
                        Log.d("DealIO", "Error: " + errorString);

                        Toast.makeText(SignUpActivity.this, errorString, Toast.LENGTH_LONG).show();

                        AccountKit.logOut();
                    }
                });
            }
        }
    }

    /**
     * Logs a screen view, binds views and wires the click handlers, then applies any social login
     * data last; the option handlers have to be set before that step because prefilling the gender
     * uses performClick.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up_v2_1);

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString("screen_name", SignUpActivity.class.getSimpleName());
        mFirebaseAnalytics.logEvent("android_screen_view", bundle);

        resources = getResources();
        new AppPreferences(getApplicationContext());

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Shows the up arrow; onOptionsItemSelected finishes the activity when it is tapped.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        progressCard = findViewById(R.id.cardView_progress);
        // The progress card and the confirmation panel start hidden and are shown only by
        // showProgress and showConfirmPopUp.
        progressCard.setVisibility(View.GONE);

        confirmationPopUp = findViewById(R.id.layout_confirmation_pop_up);
        confirmationPopUp.setVisibility(View.GONE);


        passwordLayout = findViewById(R.id.textInputLayout_password);
        firstNameField = findViewById(R.id.editText_first_name);
        lastNameField = findViewById(R.id.editText_last_name);
        emailField = findViewById(R.id.editText_email_address);
        passwordField = findViewById(R.id.editText_password);
        phoneField = findViewById(R.id.editText_phone_number);
        dobField = findViewById(R.id.editText_date_of_birth);
        dobButton = findViewById(R.id.imageButton_date_of_birth);

        // The "dob" tag is what updateDobField checks before writing the picked date into
        // dobField.
        dobButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment newFragment = new DobPickerFragment();
                newFragment.show(getSupportFragmentManager(), "dob");
            }
        });

        referralCodeField = findViewById(R.id.editText_referral_code);
        countryCodePicker = findViewById(R.id.country_code_picker);

        // Restricts the country list to "ID" when DealIOApp.isIndonesiaOnly() returns true.
        if (DealIOApp.isIndonesiaOnly()) {
            countryCodePicker.setCustomMasterCountries("ID");
        }

        signUpButton = findViewById(R.id.button_sign_up);
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndSubmit();
            }
        });

        stateSpinner = findViewById(R.id.spinner_state);
        citySpinner = findViewById(R.id.spinner_city);
        streetField = findViewById(R.id.editText_street);

        maleOption = findViewById(R.id.checkableLinearLayout_male);
        femaleOption = findViewById(R.id.checkableLinearLayout_female);
        yesOption = findViewById(R.id.checkableLinearLayout_yes);
        noOption = findViewById(R.id.checkableLinearLayout_no);
        maleLabel = findViewById(R.id.textView_male);
        femaleLabel = findViewById(R.id.textView_female);
        yesLabel = findViewById(R.id.textView_yes);
        noLabel = findViewById(R.id.textView_no);

        // Each option handler sets its own flag, clears its partner's flag, swaps the red and
        // white backgrounds and label colours between the pair, and stores the lowercase value
        // registerUser sends.
        maleOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                maleSelected = true;
                femaleSelected = false;
                maleOption.setBackground(ContextCompat.getDrawable(SignUpActivity.this, R.drawable.drawable_red_border_red_background_curved));
                maleLabel.setTextColor(ContextCompat.getColor(SignUpActivity.this, android.R.color.white));
                femaleOption.setBackground(ContextCompat.getDrawable(SignUpActivity.this, R.drawable.drawable_red_border_white_background_curved));
                femaleLabel.setTextColor(ContextCompat.getColor(SignUpActivity.this, android.R.color.black));
                genderValue = "Male".toLowerCase();
            }
        });

        femaleOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                maleSelected = false;
                femaleSelected = true;
                maleOption.setBackground(ContextCompat.getDrawable(SignUpActivity.this, R.drawable.drawable_red_border_white_background_curved));
                maleLabel.setTextColor(ContextCompat.getColor(SignUpActivity.this, android.R.color.black));
                femaleOption.setBackground(ContextCompat.getDrawable(SignUpActivity.this, R.drawable.drawable_red_border_red_background_curved));
                femaleLabel.setTextColor(ContextCompat.getColor(SignUpActivity.this, android.R.color.white));
                genderValue = "Female".toLowerCase();
            }
        });

        yesOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                smokerYesSelected = true;
                smokerNoSelected = false;
                yesOption.setBackground(ContextCompat.getDrawable(SignUpActivity.this, R.drawable.drawable_red_border_red_background_curved));
                yesLabel.setTextColor(ContextCompat.getColor(SignUpActivity.this, android.R.color.white));
                noOption.setBackground(ContextCompat.getDrawable(SignUpActivity.this, R.drawable.drawable_red_border_white_background_curved));
                noLabel.setTextColor(ContextCompat.getColor(SignUpActivity.this, android.R.color.black));
                smokerValue = "Yes".toLowerCase();
            }
        });

        noOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                smokerYesSelected = false;
                smokerNoSelected = true;
                yesOption.setBackground(ContextCompat.getDrawable(SignUpActivity.this, R.drawable.drawable_red_border_white_background_curved));
                yesLabel.setTextColor(ContextCompat.getColor(SignUpActivity.this, android.R.color.black));
                noOption.setBackground(ContextCompat.getDrawable(SignUpActivity.this, R.drawable.drawable_red_border_red_background_curved));
                noLabel.setTextColor(ContextCompat.getColor(SignUpActivity.this, android.R.color.white));
                smokerValue = "No".toLowerCase();
            }
        });


        acceptTermsText = findViewById(R.id.textView_accept_terms);
        setupTermsLinks();

        // Each state choice rebuilds the city adapter from the array CityArrays gives for that
        // position, so a city picked earlier is replaced by the new list.
        stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                ArrayAdapter<CharSequence> cityAdapter = ArrayAdapter.createFromResource(SignUpActivity.this, CityArrays.getCitiesArrayId(position), R.layout.item_spinner_label_registration);
                cityAdapter.setDropDownViewResource(R.layout.item_spinner_dropdown);
                citySpinner.setAdapter(cityAdapter);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Social login data, when present, fills and locks the name, email and birth date, selects
        // the gender and hides the password; any value missing from it leaves that field editable.
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            if (extras.containsKey("social_login_data")) {

                fromSocialLogin = true;

                Bundle loginData = extras.getBundle("social_login_data");
                String gender = loginData.getString("gender");
                String dob = loginData.getString("dob");
                String name = loginData.getString("name");
                String emailAddress = loginData.getString("email");

                String firstName = "";
                String lastName = "";

                if (name != null && !name.equalsIgnoreCase("")) {

                    // Splits on single spaces: one word becomes the first name only; with more
                    // words the last one becomes the last name and every earlier word is appended
                    // to the first name after a space, so "A B C" gives last name "C".
                    String names[] = name.split(" ");

                    if (names.length == 1) {
                        firstName = names[0];
                    } else if (names.length > 1) {
                        lastName = names[names.length - 1];
                        for (int i = 0; i < names.length - 1; i++) {
                            firstName = firstName + " " + names[i];
                        }
                    }
                }

                if (loginData.containsKey("avatar")) {
                    avatarUrl = loginData.getString("avatar");
                }

                // register_type from the login data replaces "custom" and decides which extras the
                // success branch of messageHandler returns.
                registerType = loginData.getString("register_type");

                passwordField.setEnabled(false);
                passwordLayout.setVisibility(View.GONE);

                if (gender != null && !gender.equalsIgnoreCase("")) {
                    if (gender.equalsIgnoreCase("male")) {
                        // performClick runs the normal option handler, so flags, colours and
                        // genderValue are set as if tapped; a gender other than male or female
                        // leaves both options unselected.
                        maleOption.performClick();
                    } else if (gender.equalsIgnoreCase("female")) {
                        femaleOption.performClick();
                    }
                }

                if (dob != null && !dob.equalsIgnoreCase("")) {
                    dobField.setText(dob);
                    // A prefilled birth date makes the picker button unclickable but leaves the
                    // text field enabled.
                    dobButton.setClickable(false);
                }

                if (firstName != null && !firstName.equalsIgnoreCase("")) {
                    firstNameField.setText(firstName);
                    firstNameField.setEnabled(false);
                }

                if (lastName != null && !lastName.equalsIgnoreCase("")) {
                    lastNameField.setText(lastName);
                    lastNameField.setEnabled(false);
                }

                if (emailAddress != null && !emailAddress.equalsIgnoreCase("")) {
                    emailField.setText(emailAddress);
                    emailField.setEnabled(false);
                }

            } else {
                fromSocialLogin = false;
            }
        }
    }

    /**
     * The home/up item finishes the activity without setting a result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Blocks touches behind a progress card, reads every form value at call time and posts a
     * multipart form to the edit-user URL with OkHttp's async enqueue. The phone argument, which
     * can be the Account Kit number rather than the typed one, fills both phone fields. Each
     * outcome is sent to messageHandler, which hides the progress card: what=0 on an HTTP success,
     * what=1 with a title and message otherwise. PlayerIdHandler and the message handler both call
     * it once phone verification is settled.
     */
    final void registerUser(String phone) {

        showProgress(getResources().getString(R.string.please_wait), getResources().getString(R.string.setting_up_your_account));

        String firstname = firstNameField.getText().toString();
        String lastname = lastNameField.getText().toString();
        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();
        String dob = dobField.getText().toString();
        // getSelectedItem returns the spinner's label, so the state and city names are sent as
        // text; validation has already ruled out position 0.
        String state = stateSpinner.getSelectedItem().toString();
        String countryCode = countryCodePicker.getSelectedCountryCodeWithPlus();

        String referral_code = referralCodeField.getText().toString();

        String city = citySpinner.getSelectedItem().toString();
        String street = streetField.getText().toString();

        // The preference reads default to empty strings, so an IP address, player id or adjust id
        // that was never stored is still sent as an empty form part.
        String ipAddress = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("ip_address", "");
        String player_id = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("player_id", "");
        String adjust_id = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("adjust_id", "");

        Bundle debug = new Bundle();

        debug.putString("email", email);
        debug.putString("url", AuthManager.URL_EDIT_USER);
        debug.putString("login_type", registerType);

        long timeBeforeConnecting = System.currentTimeMillis();

        try {

            String fullPath = AuthManager.URL_EDIT_USER + "?access_token=no&app=1";
            OkHttpClient httpClient = ApiUtils.createHttpClient();

            // The email fills both the username and email parts, roles[] is sent empty and active
            // is fixed at 1.
            MultipartBody formBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("firstname", firstname)
                    .addFormDataPart("lastname", lastname)
                    .addFormDataPart("username", email)
                    .addFormDataPart("password", password)
                    .addFormDataPart("email", email)
                    .addFormDataPart("phone", phone)
                    .addFormDataPart("dob", dob)
                    .addFormDataPart("smoker", smokerValue)
                    .addFormDataPart("gender", genderValue)
                    .addFormDataPart("roles[]", "")
                    .addFormDataPart("active", "1")
                    .addFormDataPart("player_id", player_id)
                    .addFormDataPart("adjust_id", adjust_id)
                    .addFormDataPart("avatar", avatarUrl)
                    .addFormDataPart("state", state)
                    .addFormDataPart("city", city)
                    .addFormDataPart("street", street)
                    .addFormDataPart("country_code", countryCode)
                    .addFormDataPart("register_type", registerType)
                    .addFormDataPart("referred_by", referral_code)
                    .addFormDataPart("app_version", String.valueOf(18))
                    .addFormDataPart("ip_address", ipAddress)
                    .addFormDataPart("phone_number", phone)
                    .build();

            // The api_signature header is built by AppUtils from the same email and phone that go
            // in the form body.
            Request request = new Request.Builder()
                    .addHeader("Content-Type", "application/json")
                    .addHeader("api_signature", AppUtils.buildSignedContactRequest(getApplicationContext(), email, phone))
                    .addHeader("User-Agent", "Android")
                    .url(fullPath)
                    .post(formBody)
                    .build();

            Call registerCall = httpClient.newCall(request);
            // enqueue runs the call off the main thread; the callbacks touch no views and only
            // post messages and store a preference.
            registerCall.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                    e.printStackTrace();

                    Bundle extras = new Bundle();
                    extras.putString("title", "Registration Failed");
                    extras.putString("message", e.getLocalizedMessage());
                    Message msg = new Message();
                    msg.setData(extras);
                    msg.what = 1;

                    messageHandler.sendMessage(msg);

                    debug.putString("status", "failed");
                    debug.putString("response", e.getLocalizedMessage());
                    debug.putString("time_taken", ApiUtils.getElapsedTime(timeBeforeConnecting));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    // The body is read once before the status check, because a failed response's
                    // JSON is parsed from this same string.
                    String jsonData = response.body().string();
                    if (response.isSuccessful()) {

                        // Marks updated_player_id true in default preferences after a successful
                        // response.
                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("updated_player_id", true).apply();

                        Bundle extras = new Bundle();
                        extras.putString("email", email);
                        // The password is put in the message for every register type; the handler
                        // passes it on only for custom sign-ups.
                        extras.putString("password", password);

                        Message msg = new Message();
                        msg.setData(extras);
                        msg.what = 0;

                        messageHandler.sendMessage(msg);
                    } else {

                        try {

                            // A failed response is read as JSON with an error_description; if
                            // parsing or that key fails, a "Bad Response" alert shows the
                            // exception text instead.
                            JSONObject mainObject = new JSONObject(jsonData);
                            String errorMessage = mainObject.getString("error_description");

                            Bundle extras = new Bundle();
                            extras.putString("title", "Registration Failed");
                            extras.putString("message", errorMessage);
                            Message msg = new Message();
                            msg.setData(extras);
                            msg.what = 1;
                            messageHandler.sendMessage(msg);
                            debug.putString("status", "failed");
                            debug.putString("response", errorMessage);
                            debug.putString("time_taken", ApiUtils.getElapsedTime(timeBeforeConnecting));
                        } catch (Exception e) {
                            e.printStackTrace();

                            Bundle extras = new Bundle();
                            extras.putString("title", "Bad Response");
                            extras.putString("message", e.getLocalizedMessage());
                            Message msg = new Message();
                            msg.setData(extras);
                            msg.what = 1;
                            messageHandler.sendMessage(msg);

                            debug.putString("status", "failed");
                            debug.putString("response", jsonData);
                            debug.putString("time_taken", ApiUtils.getElapsedTime(timeBeforeConnecting));
                        }
                    }
                }
            });
        } catch (Exception e) {

            // Any exception thrown while building the client, the form body, the signature header
            // or the request ends here and is shown as a Registration Failed alert.
            e.printStackTrace();

            Bundle extras = new Bundle();
            extras.putString("title", "Registration Failed");
            extras.putString("message", e.getLocalizedMessage());
            Message msg = new Message();
            msg.setData(extras);
            msg.what = 1;
            messageHandler.sendMessage(msg);

            debug.putString("status", "failed");
            debug.putString("response", "json_construction_error");
            debug.putString("time_taken", ApiUtils.getElapsedTime(timeBeforeConnecting));
        }
    }

    /**
     * Clearing FLAG_NOT_TOUCHABLE gives touch back to the window that showProgress blocked;
     * without this the screen stays unresponsive after a result.
     */
    private void hideProgress() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressCard.setVisibility(View.GONE);
    }

    private void showProgress(String title, String message) {

        // FLAG_NOT_TOUCHABLE makes the whole window ignore touches, so the form cannot be edited
        // or submitted twice while the request runs.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

        progressCard.setVisibility(View.VISIBLE);
        TextView prog_title = progressCard.findViewById(R.id.textView_title);
        TextView prog_message = progressCard.findViewById(R.id.textView_message);

        prog_title.setText(title);
        prog_message.setText(message);
    }

    /**
     * Single-button alert used for every what=1 message and for the mismatch warnings.
     */
    private void showAlert(String title, String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alert.show();
    }

    /**
     * Styles fixed character ranges of the accept_terms string: 11 to 20 bold, 44 to 58 and 63 to
     * 77 bold, underlined, red and clickable. The offsets are tied to the exact text of that
     * resource, so a changed or translated string moves the styling, and a string shorter than 77
     * characters makes setSpan throw IndexOutOfBoundsException.
     */
    private void setupTermsLinks() {
        SpannableString ss = new SpannableString(getResources().getString(R.string.accept_terms));

        ss.setSpan(new StyleSpan(Typeface.BOLD), 11, 20, 0);
        ss.setSpan(new StyleSpan(Typeface.BOLD), 44, 58, 0);

        ss.setSpan(new UnderlineSpan(), 44, 58, 0);
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_color_red_2)), 44, 58, 0);

        ss.setSpan(new StyleSpan(Typeface.BOLD), 63, 77, 0);

        ss.setSpan(new UnderlineSpan(), 63, 77, 0);
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_color_red_2)), 63, 77, 0);

        // The first clickable range opens the terms page and the second the privacy policy page,
        // both in WebPageActivity; FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance
        // forward instead of stacking a new one.
        ClickableSpan termsSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {

                startActivity(new Intent(SignUpActivity.this, WebPageActivity.class)
                        .putExtra("title", getResources().getString(R.string.terms))
                        .putExtra("url", "https://www.shop-portal.example/terms-conditions/")
                        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            }
        };

        ClickableSpan privacySpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {

                startActivity(new Intent(SignUpActivity.this, WebPageActivity.class)
                        .putExtra("title", getResources().getString(R.string.privacy_policy))
                        .putExtra("url", "https://www.shop-portal.example/privacy-policy/")
                        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            }
        };

        ss.setSpan(termsSpan, 44, 58, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(privacySpan, 63, 77, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        acceptTermsText.setText(ss);
        // LinkMovementMethod is what routes taps on the text to the ClickableSpans; without it
        // their onClick never runs.
        acceptTermsText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Parses the dd-MMM-yyyy text written by the date picker or taken from the social login data,
     * and passes when the birth date is on or before the moment exactly 18 years ago. Example: a
     * birthday falling on today's day 18 years back parses to midnight, which is not after the
     * cutoff, so it passes; tomorrow's day 18 years back fails. Any parse error returns false.
     */
    public boolean isOldEnough(String dob) {


        SimpleDateFormat dobFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault());

        try {

            Date dobDate = dobFormat.parse(dob);
            Calendar dobCalendar = Calendar.getInstance();
            dobCalendar.setTime(dobDate);

            Calendar minRequiredDate = Calendar.getInstance();
            minRequiredDate.add(Calendar.YEAR, -18);

            // before is strict, so a birth date equal to the cutoff counts as old enough.
            return !(minRequiredDate.before(dobCalendar));

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
