/*
 * Signs a user in with email and password or through Facebook, Twitter or Google, then loads the
 * user's profile and opens the next screen. UI clicks, SDK callbacks and background work all
 * report back by posting numbered messages to one Handler, and its switch drives each step. Each
 * social login builds a bundle with name, email, avatar, gender, birthday and provider (case 7),
 * and the server is then asked whether that email already has an account (cases 8 and 9). A token
 * response is stored and the profile requested (case 1, then 3 or 4), and the profile decides
 * between opening the next screen (case 5) and a toast (case 6). Results from the sign-up screen
 * and from Google sign-in come back through onActivityResult under request codes 1, 2 and 3, while
 * showProgress and hideProgress bracket the network steps by showing a card and blocking touches.
 */
package com.dalnoren.dealioandroidapp;

import android.accounts.Account;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.people.v1.PeopleService;
import com.google.api.services.people.v1.model.Birthday;
import com.google.api.services.people.v1.model.Gender;
import com.google.api.services.people.v1.model.Person;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;
import com.twitter.sdk.android.core.services.AccountService;
import com.dalnoren.dealioandroidapp.auth.AuthManager;
import com.dalnoren.dealioandroidapp.auth.TokenData;
import com.dalnoren.dealioandroidapp.auth.TokenManager;
import com.dalnoren.dealioandroidapp.api.ApiUtils;
import com.dalnoren.dealioandroidapp.network.client.ApiRequest;
import com.dalnoren.dealioandroidapp.profile.User;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the sign-in screen's views and SDK clients as fields that onCreate fills in; the handler
 * built in the constructor is shared by every callback in the class.
 */
public class SignInActivity extends AppCompatActivity {

    EditText
            emailField,
            passwordField;

    Button
            signInButton;

    TextView
            forgotPasswordLink,
            signUpLink;

    CardView
            progressCard,
            nextStepCard;

    ImageView
            facebookButton,
            twitterButton,
            googleButton;

    /**
     * Receives Facebook login results, but only because onActivityResult forwards every activity
     * result to it.
     */
    CallbackManager
            callbackManager;

    /**
     * Set only when startGoogleSignIn runs, so it stays null when a cached Google account was
     * reused; case 8 checks it for null before signing out.
     */
    GoogleSignInClient
            googleSignInClient;

    LoginManager
            loginManager;

    TwitterLoginButton
            twitterLoginButton;

    /**
     * Set to true in case 8 when the server holds no record for the social email, just before the
     * sign-up screen is opened.
     */
    boolean
            signUpRequired;

    /**
     * facebookPermissions holds the read permissions every Facebook login needs, and
     * missingPermissions collects those absent from an existing token; both are cleared in
     * onCreate, and missingPermissions is appended to on Facebook clicks.
     */
    private List<String>
            facebookPermissions = new ArrayList<>(),
            missingPermissions = new ArrayList<>();

    /**
     * Read from the launching intent in onCreate; when true, a successful sign-in opens
     * CampaignActivity with dealId and campaignId instead of the dashboard.
     */
    private boolean
            fromOutsideLink = false;

    private String
            campaignId = "",
            dealId = "";

    /**
     * Created in the constructor, which runs on the main thread, so handleMessage runs there too;
     * SDK and network callbacks post their results here to reach the shared flow.
     */
    public Handler handler;

    /**
     * Undoes showProgress by clearing the flag that blocks touches and hiding the card; any path
     * that ends the flow needs this call, or the screen stays unresponsive.
     */
    private void hideProgress () {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressCard.setVisibility(View.GONE);
    }

    private void startGoogleSignIn () {
        // Asks for an ID token for the server's web client id, the email, and the birthday read
        // scope; handleGoogleAccount later checks that same scope to decide whether a cached
        // account is enough or this flow must run again.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString ( R.string.google_web_client_id))
                .requestScopes(new Scope("https://www.googleapis.com/auth/user.birthday.read"))
                .requestEmail()
                .build();
        googleSignInClient = GoogleSignIn.getClient(this, gso);
        Intent signInIntent = googleSignInClient.getSignInIntent();
        // Request code 2 routes the picker's result to the Google branch of onActivityResult.
        startActivityForResult(signInIntent, 2);
    }

    /**
     * Checks run in order and stop at the first problem, so only one field error shows at a time;
     * for example, a valid email with the 5-character password "abc12" passes the first three
     * checks and fails the length check.
     */
    private void attemptSignIn () {
        String
                email = "",
                password = "";

        // Only the email is trimmed; the password is used exactly as typed, spaces included.
        email = emailField.getText().toString().trim();
        password = passwordField.getText().toString();

        if (TextUtils.isEmpty(email)) {
            emailField.setError(getResources().getString(R.string.email_cannot_be_empty));
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailField.setError(getResources().getString(R.string.email_not_valid));
        } else if (TextUtils.isEmpty(password)) {
            passwordField.setError(getResources().getString(R.string.password_cannot_be_empty));
        } else if (password.length() < 6) {
            passwordField.setError(getResources().getString(R.string.password_character_limit));
        } else {
            loginWithEmail(email, password);
        }
    }

    /**
     * Every result is first handed to the Twitter button and the Facebook callback manager,
     * because both SDKs deliver their logins through this method; the request codes checked below
     * belong to this activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        /*
          Pass the activity result to the Twitter login button.
        */
        twitterLoginButton.onActivityResult(requestCode, resultCode, data);

        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
        /*
          This block is executed when the SignUpActivity is returned.
        */
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // Request code 1 is the sign-up screen opened from the link or from the popup; it
            // returns the new email and password, which are used to sign in straight away.
            Bundle extras = data.getExtras();
            if (extras != null) {
                loginWithEmail(extras.getString("email"), extras.getString("password"));
            }
        } else if (requestCode == 2) {
            // getResult throws ApiException when Google sign-in is cancelled or fails; then only a
            // warning is logged and the screen is left as it was.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                fetchGoogleDetails(account, this);
            } catch (ApiException e) {
                // The ApiException status code indicates the detailed failure reason.
                // Please refer to the GoogleSignInStatusCodes class reference for more information.
                Log.w("DealIO", "signInResult:failed code=" + e.getStatusCode());
            }
        } else if (requestCode == 3 && resultCode == RESULT_OK) {
            // Request code 3 is the sign-up screen opened for a social account; its returned
            // extras are checked against the server again, as if a new social login had arrived.
            Bundle extras = data.getExtras();
            if (extras != null) {
                checkExistingAccount(extras);
            }
        }
    }

    /**
     * Builds the handler that carries every step of the sign-in flow; the message number picks the
     * step and the message's bundle carries that step's data.
     */
    public SignInActivity() {
        new TwitterAuthClient();
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    // Case 1 takes a token response as JSON under "response", plus uid and email;
                    // it stores the tokens and then requests the profile.
                    case 1:
                        Bundle bundle = msg.getData();
                        if (bundle != null) {
                            String responseBody = bundle.getString("response");
                            String uid = bundle.getString("uid");
                            String email = bundle.getString("email");
                            JSONObject jsonResponse = null;

                            try {
                                jsonResponse = new JSONObject(responseBody);
                                // Expiry is stored as an absolute time 60 seconds earlier than the
                                // server gives. For expires_in "3600" the saved time is now plus
                                // (3600 - 60) * 1000 = 3,540,000 ms, so the token counts as stale
                                // one minute before it really expires.
                                TokenData tokenData = new TokenData
                                        (
                                                jsonResponse.getString("access_token"),
                                                jsonResponse.getString("refresh_token"),
                                                System.currentTimeMillis() + ((Long.parseLong(jsonResponse.getString("expires_in")) - 60) * 1000)
                                        );
                                // The token is saved before fetchProfile is called, so it is
                                // already stored when the profile request starts.
                                TokenManager.getInstance(getApplicationContext()).saveToken(tokenData);
                                //Get User Profile
                                fetchProfile(jsonResponse.getString("access_token"), uid, email);
                            } catch (Exception e) {
                                // A missing key or a non-numeric expires_in lands here and ends
                                // the flow with the exception's message in an alert.
                                e.printStackTrace();
                                hideProgress();
                                showAlert("Alert", e.getLocalizedMessage());
                            }
                        }
                        break;

                    // Case 2 carries no data and ends the flow with a fixed alert.
                    case 2:
                        /*
                          Show some failure
                        */
                        hideProgress();
                        showAlert("Alert", "GET_ACCESS_TOKEN_FAILED");
                        break;

                    // Case 3 receives the profile JSON from fetchProfile, fills the shared User
                    // instance and saves it as JSON through TokenManager, then posts case 5 or
                    // case 6 back to this same handler.
                    case 3:
                        Bundle responseBundle = msg.getData();
                        if (responseBundle != null) {
                            String userJson = "";
                            String response = responseBundle.getString("response");
                            JSONObject jsonResponse = null;
                            try {
                                jsonResponse = new JSONObject(response);
                                User user = User.getInstance();
                                user.setUser(jsonResponse.toString());
                                user.displayUser();
                                userJson = new Gson().toJson(user);
                                TokenManager.getInstance(getApplicationContext()).saveUser(userJson);
                                // Both email and phone must be non-empty to go on to case 5; a
                                // profile missing either one goes to case 6 instead.
                                if (User.getInstance().getEmail().length() > 0 && User.getInstance().getPhone().length() > 0) {
                                    /*
                                      Go to Dashboard
                                     */
                                    handler.sendEmptyMessage(5);
                                } else {
                                    handler.sendEmptyMessage(6);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                hideProgress();
                                showAlert("Alert", e.getLocalizedMessage());
                            }
                        }
                        break;

                    // Case 4 reports a failed profile fetch. The default text is used only when no
                    // bundle is attached, and the alert is skipped when the activity is already
                    // finishing, so no dialog opens on a screen that is going away.
                    case 4:
                        hideProgress();
                        Bundle errorBundle = msg.getData();
                        String errorMessage = "Cannot fetch your details. Please try again after sometime. If the problem persists, please contact support.";
                        if (errorBundle != null) {
                            errorMessage = errorBundle.getString("error_description");
                        }
                        if (!SignInActivity.this.isFinishing()) {
                            showAlert("Alert", errorMessage);
                        }
                        break;

                    // Case 5 opens the next screen only for an active account, meaning the
                    // profile's active value equals "1", ignoring case; any other value keeps the
                    // user here with a deactivation alert.
                    case 5:
                        hideProgress();
                        if (User.getInstance().getActive().equalsIgnoreCase("1")) {
                            Toast.makeText(SignInActivity.this, "Signed In...", Toast.LENGTH_SHORT).show();
                            // A sign-in started from an outside link goes to CampaignActivity with
                            // the deal and campaign ids read in onCreate; otherwise it goes to the
                            // dashboard.
                            if (fromOutsideLink) {
                               startActivity(new Intent(SignInActivity.this, CampaignActivity.class)
                                       .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                                       .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                       .putExtra("isFromOutsideLink", true)
                                       .putExtra("deal_id", dealId)
                                       .putExtra("campaign_id", campaignId)
                               );
                            } else {
                                startActivity(new Intent(SignInActivity.this, DashboardActivity.class)
                                        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                            }
                            // finish removes the sign-in screen, so Back from the next screen does
                            // not return here.
                            finish();
                        } else {
                            showAlert("Alert",
                                    "Your account has been deactivated. Please contact support for further assistance.");
                        }
                        break;

                    // Case 6 is reached from case 3 when the profile lacks an email or a phone
                    // number; it only hides progress and shows a toast.
                    case 6:
                        hideProgress();
                        Toast.makeText(SignInActivity.this, "Invalid Credentials", Toast.LENGTH_LONG).show();
                        break;

                    // Case 7 is where all three social providers meet. Each posts a bundle with
                    // gender, dob, name, email, avatar and register_type, and that bundle goes on
                    // to the server lookup by email.
                    case 7:
                        /*
                          Google, Twitter or FaceBook data
                        */
                        Bundle userInfoBundle = msg.getData();
                        if (userInfoBundle != null) {
                            checkExistingAccount(userInfoBundle);
                        }
                        break;

                    // Case 8 decides what a social login does, based on the server's records for
                    // that email: the first record's provider is compared with the provider just
                    // used.
                    case 8:
                        hideProgress();
                        Bundle recordsBundle = msg.getData();
                        if (recordsBundle != null) {
                            Bundle userData = recordsBundle.getBundle("original_bundle");
                            String userinfoRecord = recordsBundle.getString("response");
                            try {
                                JSONArray jsonArray = new JSONArray(userinfoRecord);
                                if (jsonArray.length() > 0) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                                    if (jsonObject != null) {
                                        // register_type values are compared trimmed and ignoring
                                        // case, so a stored "Google " matches the "google" that
                                        // FetchGoogleDetailsTask sends.
                                        String existingRegisterType = jsonObject.getString("register_type");
                                        String socialRegisterType = userData.getString("register_type");
                                        String id = jsonObject.getString("id");
                                        if (existingRegisterType.trim().equalsIgnoreCase(socialRegisterType.trim())) {
                                            // When the providers match, the user signs in through
                                            // loginWithSocial with the record's server id and the
                                            // provider name.
                                            loginWithSocial(userData.getString("email"), existingRegisterType, id);
                                        } else {
                                            // On a mismatch the user is signed out of every
                                            // provider, so the next tap starts a fresh login. For
                                            // example, a stored "facebook" record and a Google
                                            // login produce an alert asking the user to log in
                                            // with facebook.
                                            if (googleSignInClient != null) {
                                                googleSignInClient.signOut();
                                            }
                                            LoginManager.getInstance().logOut();
                                            TwitterCore.getInstance().getSessionManager().clearActiveSession();
                                            showAlert("Login Failed", "The email address is already registered with " + existingRegisterType + " on this app. Please try logging in with " + existingRegisterType);
                                        }
                                    }
                                } else {
                                    // An empty array means no account exists. The social bundle is
                                    // passed to the sign-up screen under request code 3, and its
                                    // result comes back through onActivityResult to
                                    // checkExistingAccount.
                                    signUpRequired = true;
                                    startActivityForResult(new Intent(SignInActivity.this, SignUpActivity.class).putExtra("social_login_data", userData), 3);
                                }
                            } catch (Exception e) {
                                // A response that is not a JSON array, or a record without
                                // register_type or id, is only logged; progress was already hidden
                                // at the top of this case.
                                e.printStackTrace();
                            }

                        }
                        break;

                    // Case 9 reports a failed account lookup from checkExistingAccount, handled
                    // the same way as the failed profile fetch in case 4.
                    case 9:
                        hideProgress();
                        Bundle errorsBundle = msg.getData();
                        String errorsMessage = "Cannot fetch your details. Please try again after sometime. If the problem persists, please contact support.";
                        if (errorsBundle != null) {
                            errorsMessage = errorsBundle.getString("error_description");
                        }
                        if (!SignInActivity.this.isFinishing()) {
                            showAlert("Alert", errorsMessage);
                        }
                        break;

                    default:
                        break;
                }
                // Returning true marks every message as handled, unknown numbers included, so none
                // reach the Handler's own handleMessage.
                return true;
            }
        });
    }

    /**
     * Logs a screen view, finds the views and wires the three social logins, then reads the launch
     * extras. progressCard must be found here before any listener can call showProgress.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in_v2);

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(SignInActivity.this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, SignInActivity.class.getSimpleName());
        firebaseAnalytics.logEvent("android_screen_view", bundle);

        /*
          Initialize fields
        */
        emailField = (EditText) findViewById(R.id.editText_email_address);
        // Each view is cast from findViewById, so the layout must give these ids the matching
        // widget types.
        passwordField = (EditText) findViewById(R.id.editText_password);
        progressCard = (CardView) findViewById(R.id.cardView_progress);
        nextStepCard = (CardView) findViewById(R.id.cardView_next_step);
        nextStepCard.setVisibility(View.GONE);

        /*
          Sign In Button
        */
        signInButton = (Button) findViewById(R.id.button_sign_in);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptSignIn();
            }
        });

        /*
          Forgot Password Link
        */
        forgotPasswordLink = (TextView) findViewById(R.id.textView_forgot_password);
        forgotPasswordLink.getPaint().setUnderlineText(true);
        forgotPasswordLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /*
                  Go to Forgot Password Screen
                */
                startActivity(new Intent(SignInActivity.this, ForgotPasswordActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                );
            }
        });

        /*
          Sign Up Link
        */
        signUpLink = (TextView) findViewById(R.id.textView_sign_up);
        signUpLink.getPaint().setUnderlineText(true);
        signUpLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /*
                  Open the SignUpActivity
                */
                Intent intent = new Intent(SignInActivity.this, SignUpActivity.class);
                // Request code 1 makes onActivityResult sign in with the credentials the sign-up
                // screen returns.
                startActivityForResult(intent, 1);
            }
        });

        /*
          Facebook login
        */
        missingPermissions.clear();
        // The lists are reset on each onCreate, so a recreated activity starts again from the same
        // two required permissions.
        facebookPermissions.clear();
        facebookPermissions.add("public_profile");
        facebookPermissions.add("email");
        callbackManager = CallbackManager.Factory.create();
        loginManager = LoginManager.getInstance();
        // These callbacks fire from callbackManager.onActivityResult; a cancel or an error is
        // ignored and leaves the screen unchanged.
        loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                if (loginResult != null) {
                    handleFacebookToken(loginResult.getAccessToken());
                }
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException e) {

            }
        });
        facebookButton = (ImageView) findViewById(R.id.imageView_facebook);
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A cached token that has not expired skips a full login. It is used directly only
                // when it already holds every required permission; otherwise only the missing ones
                // are requested.
                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                boolean isLoggedIn = accessToken != null && !accessToken.isExpired();
                if (isLoggedIn) {

                    Set<String> elements = accessToken.getPermissions();

                    // For example, a token that grants only public_profile adds "email" to
                    // missingPermissions, and a permission request goes out for that one alone.
                    for (int i = 0; i < facebookPermissions.size(); i++) {
                        if (!elements.contains(facebookPermissions.get(i))) {
                            missingPermissions.add(facebookPermissions.get(i));
                        }
                    }
                    if (missingPermissions.size() > 0) {
                        LoginManager
                                .getInstance()
                                .logInWithReadPermissions
                                        (
                                                SignInActivity.this,
                                                missingPermissions
                                        );
                    } else {
                        handleFacebookToken(accessToken);
                    }
                } else {
                    LoginManager
                            .getInstance()
                            .logInWithReadPermissions
                                    (
                                            SignInActivity.this,
                                            facebookPermissions
                                    );
                }
            }
        });

        /*
          Twitter Login
        */
        twitterLoginButton = (TwitterLoginButton) findViewById(R.id.twitter_login_button);
        // The Twitter SDK's own button runs the login flow; twitterButton below is the image users
        // see, and it forwards its click here.
        twitterLoginButton.setCallback(new com.twitter.sdk.android.core.Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> twitterSessionResult) {
                // The session comes from the session manager, and verifyCredentials is called with
                // its last argument true so that the returned user carries an email for the server
                // lookup.
                TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
                AccountService accountService = TwitterCore.getInstance().getApiClient(session).getAccountService();
                accountService.verifyCredentials(true, true, true).enqueue(new com.twitter.sdk.android.core.Callback<com.twitter.sdk.android.core.models.User>() {
                    @Override
                    public void success(Result<com.twitter.sdk.android.core.models.User> result) {
                        Bundle userInfoBundle = new Bundle();
                        // Twitter supplies no gender or birthday here, so both are sent as empty
                        // strings to keep the bundle's keys the same as the other providers'.
                        userInfoBundle.putString("gender", "");
                        userInfoBundle.putString("dob", "");
                        userInfoBundle.putString("name", result.data.name);
                        userInfoBundle.putString("email", result.data.email);
                        userInfoBundle.putString("avatar", result.data.profileImageUrl);
                        userInfoBundle.putString("register_type", "twitter");

                        Message msg = new Message();
                        msg.what = 7;
                        msg.setData(userInfoBundle);
                        handler.sendMessage(msg);
                    }

                    @Override
                    public void failure(TwitterException e) {
                        e.printStackTrace();
                        showAlert("Login with Twitter Failed", "Couldn't retrieve your details from Twitter. Please try again after sometime or use a different login option.");
                        // Clearing the active session makes the next attempt start a new Twitter
                        // login instead of reusing the one whose details could not be read.
                        TwitterCore.getInstance().getSessionManager().clearActiveSession();
                    }
                });
            }

            @Override
            public void failure(TwitterException e) {
                e.printStackTrace();
                showAlert("Login with Twitter Failed", "Unable to login with Twitter at this moment. Please try again.");
                TwitterCore.getInstance().getSessionManager().clearActiveSession();
            }
        });
        twitterButton = (ImageView) findViewById(R.id.imageView_twitter);
        twitterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                twitterLoginButton.callOnClick();
            }
        });

        /*
          Google Login
        */
        googleButton = (ImageView) findViewById(R.id.imageView_google);
        googleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A Google account that signed in before is reused without showing the picker; the
                // full sign-in starts only when no account is cached.
                GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(SignInActivity.this);
                if (account != null) {
                    handleGoogleAccount(account);
                } else {
                    startGoogleSignIn();
                }
            }
        });

        // Extras from an outside link carry the deal and campaign to return to after sign-in;
        // without the isFromOutsideLink key the flag is set back to false.
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("isFromOutsideLink")) {
            fromOutsideLink = extras.getBoolean("isFromOutsideLink");
            dealId = extras.getString("deal_id");
            campaignId = extras.getString("campaign_id");
        } else {
            fromOutsideLink = false;
        }

        // A from_popup value of 1 opens the sign-up screen at once, under request code 1, so its
        // result signs the user in here.
        if (extras != null && extras.containsKey("from_popup") && extras.getInt("from_popup") == 1) {
            startActivityForResult(new Intent(SignInActivity.this, SignUpActivity.class), 1);
        }
    }

    @Override
    protected void onPause(){
        super.onPause();
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    private void showProgress (String title, String message) {
        // FLAG_NOT_TOUCHABLE blocks every touch on the window while the card is visible, so a
        // second tap cannot start a parallel sign-in; hideProgress is the only place that lifts
        // it.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressCard.setVisibility(View.VISIBLE);
        // The title and message views are looked up inside progressCard on each call.
        TextView
                titleView = (TextView) progressCard.findViewById(R.id.textView_title),
                messageView = (TextView) progressCard.findViewById(R.id.textView_message);
        titleView.setText(title);
        messageView.setText(message);
    }

    /*
      Sign In using Email and Password
    */
    private void loginWithEmail (String email, String password) {
        // "custom" marks a password login, and the empty string stands in the slot where
        // loginWithSocial passes a server id; the result arrives on handler.
        showProgress(SignInActivity.this.getResources().getString(R.string.please_wait), SignInActivity.this.getResources().getString(R.string.authenticating));
        AuthManager.getInstance().login(email, password, handler, "custom", "", getApplicationContext());
    }

    /*
      Sign In using Social Accounts
    */
    private void loginWithSocial (String email, String registerType, String id) {
        // Same call as loginWithEmail, but with an empty password, the provider's register_type,
        // and the server record id found in case 8.
        showProgress(SignInActivity.this.getResources().getString(R.string.please_wait), SignInActivity.this.getResources().getString(R.string.authenticating));
        AuthManager.getInstance().login(email, "", handler, registerType, id, getApplicationContext());
    }

    /*
     Handles the access token received from Facebook
    */
    private void handleFacebookToken (AccessToken accessToken) {
        // Asks the Graph API for the user's own profile with the fields set below and turns it
        // into the same bundle the other providers build, posted as case 7; any field that is
        // absent becomes an empty string.
        GraphRequest request = GraphRequest.newMeRequest(
                accessToken,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {

                        try {
                            String gender = object.has("gender") ? object.getString("gender") : "";
                            String dob = "";
                            if (object.has("birthday")) {
                                String date = object.getString("birthday");
                                // Facebook birthdays are parsed as MM/dd/yyyy and rewritten as
                                // dd-MMM-yyyy, so with an English default locale "07/04/1990"
                                // becomes "04-Jul-1990". A birthday that does not parse leaves dob
                                // empty, and the rest of the bundle still goes out.
                                SimpleDateFormat parser = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
                                SimpleDateFormat newFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault());
                                try {
                                    dob = newFormat.format(parser.parse(date));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            String name = object.has("name") ? object.getString("name") : "";
                            String email = object.has("email") ? object.getString("email") : "";
                            String avatar = "";
                            // The avatar URL sits two levels down, at picture.data.url.
                            if (object.has("picture")) {
                                JSONObject pictureObject = object.getJSONObject("picture").getJSONObject("data");
                                if (pictureObject != null) {
                                    avatar = pictureObject.has("url") ? pictureObject.getString("url") : "";
                                }

                            }

                            Bundle userInfoBundle = new Bundle();
                            userInfoBundle.putString("gender", gender);
                            userInfoBundle.putString("dob", dob);
                            userInfoBundle.putString("name", name);
                            userInfoBundle.putString("email", email);
                            userInfoBundle.putString("avatar", avatar);
                            userInfoBundle.putString("register_type", "facebook");

                            Message msg = new Message();
                            msg.what = 7;
                            msg.setData(userInfoBundle);
                            handler.sendMessage(msg);
                        } catch (Exception e) {
                            // If object is null or a nested value has the wrong type, nothing is
                            // posted, and no progress card or alert is shown.
                            e.printStackTrace();
                        }
                    }
                });
        Bundle parameters = new Bundle();
        // picture.type(large) asks Graph for the large picture, so the URL read above points at
        // it.
        parameters.putString("fields", "id, name, link, email, picture.type(large), gender, birthday");
        request.setParameters(parameters);
        // executeAsync returns at once; onCompleted runs when Graph answers.
        request.executeAsync();
    }

    /*
      Handle the account received after a successful Google sign in
    */
    private void handleGoogleAccount (GoogleSignInAccount account) {
        // Decides whether a cached Google account is enough. It must hold the birthday read scope,
        // or sign-in runs again to request it; an account with no granted scopes at all only gets
        // a toast.
        try {
            Set<Scope> grantedScopes = account.getGrantedScopes();
            if (grantedScopes.size() > 0) {
                if (grantedScopes.contains(new Scope("https://www.googleapis.com/auth/user.birthday.read"))) {
                    fetchGoogleDetails(account, SignInActivity.this);
                } else {
                    startGoogleSignIn();
                }
            } else {
                Toast.makeText(SignInActivity.this, "Unable to contact Google at this point in time. Please use other Sign In methods.", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
      AsyncTask to fetch Google user's profile
     */
    private static class FetchGoogleDetailsTask extends AsyncTask<Void, Void, Person> {

        /**
         * Fetches gender and birthday from the People API off the main thread, then posts the same
         * case 7 bundle the other providers send; the activity is held only through a
         * WeakReference, so a pending task does not keep a closed activity alive.
         */
        GoogleSignInAccount account;
        private WeakReference<Context> contextRef;

        public FetchGoogleDetailsTask (GoogleSignInAccount account, Context context) {
            this.account = account;
            this.contextRef = new WeakReference<>(context);
        }

        /**
         * gender and dob are written in doInBackground and read in onPostExecute, which AsyncTask
         * makes visible across threads; both stay empty if the lookup fails.
         */
        String gender = "";
        String dob = "";

        @Override
        protected Person doInBackground(Void... voids) {
            // The credential is bound to the signed-in account by its email and the com.google
            // account type, so the People call runs as that user.
            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                    contextRef.get(), Collections.singleton("profile")
            );

            credential.setSelectedAccount(
                    new Account(this.account.getEmail(), "com.google")
            );
            HttpTransport httpTransport = AndroidHttp.newCompatibleTransport();
            JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            PeopleService peopleService = new PeopleService.Builder(httpTransport, jsonFactory, credential)
                    .setApplicationName("Deal.IO")
                    .build();

            Person profile = null;
            try {
                // Only genders and birthdays are requested; the first entry of each is taken, and
                // the birthday is kept in its text form as given.
                profile = peopleService.people().get("people/me")
                        .setPersonFields("genders,birthdays")
                        .execute();
                List<Gender> genders = profile.getGenders();
                if (genders != null && genders.size() > 0) {
                    gender = genders.get(0).getValue();
                }
                List<Birthday> birthdays = profile.getBirthdays();
                if (birthdays != null && birthdays.size() > 0) {
                    dob = birthdays.get(0).getText();
                }
            } catch (IOException e) {
                // An IOException leaves the fields as they were, and onPostExecute still posts the
                // bundle, so the flow continues without gender or birthday.
                e.printStackTrace();
            }
            return profile;
        }

        /**
         * Runs on the main thread before the background work, so it can show the progress card
         * directly.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Context context = contextRef.get();
            ((SignInActivity) context).showProgress(
                    context.getResources().getString(R.string.please_wait),
                    context.getResources().getString(R.string.fetching_your_details));
        }

        @Override
        protected void onPostExecute(Person profile) {
            super.onPostExecute(profile);
            Context context = contextRef.get();
            // Stops if the activity was collected or destroyed while the request ran, so neither
            // its views nor its handler are touched afterwards.
            if (context == null || ((SignInActivity) context).isDestroyed())
                return;
            Bundle userInfoBundle = new Bundle();
            userInfoBundle.putString("gender", gender);
            userInfoBundle.putString("dob", dob);
            userInfoBundle.putString("name", this.account.getDisplayName());
            userInfoBundle.putString("email", this.account.getEmail());
            // The avatar key is left out when the account has no photo URL, while Twitter and
            // Facebook always put one, at least as an empty string.
            if (this.account.getPhotoUrl() != null) {
                userInfoBundle.putString("avatar", this.account.getPhotoUrl().toString());
            }
            userInfoBundle.putString("register_type", "google");

            ((SignInActivity) context).hideProgress();
            Message msg = new Message();
            msg.what = 7;
            msg.setData(userInfoBundle);
            ((SignInActivity) context).handler.sendMessage(msg);
        }
    }

    private void fetchGoogleDetails (GoogleSignInAccount account, Context context) {
        // Each call starts a new task; by default AsyncTask.execute runs tasks one at a time on a
        // shared background thread.
        new FetchGoogleDetailsTask(account, context).execute();
    }

    /*
      Check if an account already exists with the same email id
    */
    private void checkExistingAccount (final Bundle params) {
        // Looks up server records for the social email. A response goes to case 8 with the
        // original social bundle attached, so loginWithSocial or the sign-up screen can reuse it,
        // and failures go to case 9.
        showProgress(getResources().getString(R.string.please_wait), getResources().getString(R.string.validating));
        // Uri.encode escapes characters such as + and @ so the email survives as a query value;
        // for example "a+b" becomes "a%2Bb".
        String url = DealIOApp.getBaseUrl() + "user/recordsbyemail?email=" + Uri.encode(params.getString("email")) + "&app=1";
        Bundle requestBundle = new Bundle();
        requestBundle.putString("method", "get");
        requestBundle.putString("url", url);
        ApiRequest.send(
                getApplicationContext(),
                requestBundle,
                false,
                null,
                null,
                new ApiRequest.ResponseCallback() {
                    @Override
                    public void onSuccess(Bundle data) {
                        if (data != null) {
                            Bundle userDataBundle = new Bundle();
                            userDataBundle.putString("response", data.getString("response"));
                            userDataBundle.putBundle("original_bundle", params);

                            Message msg = new Message();
                            msg.setData(userDataBundle);
                            msg.what = 8;
                            handler.sendMessage(msg);
                        }
                    }

                    @Override
                    public void onFailure(Bundle data) {
                        String responseBody = "";
                        if (data != null) {
                            responseBody = data.getString("response");
                            Bundle errorBundle = new Bundle();

                            errorBundle.putString("error_description", responseBody);
                            Message msg = new Message();
                            msg.setData(errorBundle);
                            msg.what = 9;
                            handler.sendMessage(msg);
                        }
                    }

                    // Error bodies are tried as JSON for their error_description; a body that is
                    // not JSON, or that lacks the key, is shown raw instead.
                    @Override
                    public void onError(Bundle data) {
                        String errorResponse = "";
                        if (data != null) {
                            errorResponse = data.getString("response");
                            Bundle errorBundle = new Bundle();
                            try {
                                JSONObject jsonObject = new JSONObject(errorResponse);
                                String responseBody = jsonObject.getString("error_description");
                                errorBundle.putString("error_description", responseBody);
                            } catch (Exception e) {
                                e.printStackTrace();
                                errorBundle.putString("error_description", errorResponse);
                            }
                            Message msg = new Message();
                            msg.setData(errorBundle);
                            msg.what = 9;
                            handler.sendMessage(msg);
                        }
                    }
                }
        );
    }

    /*
      Fetch User's Profile
    */
    private void fetchProfile (String access_token, String uid, String email) {
        // Requests the profile with the new access token and the email. Success goes to case 3,
        // and both failure kinds go to case 4 with an error_description.
        String url = DealIOApp.getBaseUrl() + "api/profile/?access_token=" + access_token + "&app=1&email=" + Uri.encode(email);

        // The uid parameter is appended only when uid is non-empty; an empty uid leaves it off the
        // query.
        if (!uid.equalsIgnoreCase("")) {
            url += "&uid=" + uid;
        }

        final Bundle apiResponseData = new Bundle();
        apiResponseData.putString("email", email);
        apiResponseData.putString("url", url);
        // startTime is used to work out the elapsed time recorded in apiResponseData when the call
        // ends in onError.
        final long startTime = System.currentTimeMillis();
        Bundle requestBundle = new Bundle();
        requestBundle.putString("method", "get");
        requestBundle.putString("url", url);
        Bundle bundle = new Bundle();
        bundle.putString("email", email);
        ApiRequest.send(getApplicationContext(), requestBundle, true, bundle, null, new ApiRequest.ResponseCallback() {
            @Override
            public void onSuccess(Bundle data) {
                if (data != null) {
                    String responseBody = data.getString("response");
                    Bundle userBundle = new Bundle();
                    userBundle.putString("response", responseBody);

                    Message msg = new Message();
                    msg.setData(userBundle);
                    msg.what = 3;
                    handler.sendMessage(msg);
                }
            }

            @Override
            public void onFailure(Bundle data) {
                String responseBody = "";
                if (data != null) {
                    responseBody = data.getString("response");
                    Bundle errorBundle = new Bundle();
                    errorBundle.putString("error_description", responseBody);
                    Message msg = new Message();
                    msg.setData(errorBundle);
                    msg.what = 4;
                    handler.sendMessage(msg);
                }
            }

            @Override
            public void onError(Bundle data) {
                String errorResponse = "";
                if (data != null) {
                    errorResponse = data.getString("response");
                    Bundle errorBundle = new Bundle();
                    try {
                        JSONObject jsonObject = new JSONObject(errorResponse);
                        String responseBody = jsonObject.getString("error_description");
                        apiResponseData.putString("response", responseBody);
                        errorBundle.putString("error_description", responseBody);
                    } catch (Exception e) {
                        e.printStackTrace();
                        apiResponseData.putString("response", errorResponse);
                        errorBundle.putString("error_description", errorResponse);
                    }
                    apiResponseData.putString("status", "failed");
                    String timeTaken = ApiUtils.getElapsedTime(startTime);
                    apiResponseData.putString("time_taken", timeTaken);

                    Message msg = new Message();
                    msg.setData(errorBundle);
                    msg.what = 4;
                    handler.sendMessage(msg);
                }
            }
        });
    }


    /*
      Show an alert dialog
    */
    private void showAlert(String title, String message) {
        // Builds a one-button dialog on this activity; it has to run on the main thread, and the
        // handler cases call it from there.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        // The window only exists once create has run, which is why the soft-input mode is set
        // between create and show.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertDialog.show();
    }
}
