/*
 * Lets a user ask for a password reset by email. The submit button checks the address, then
 * submitRequest shows a progress card that blocks touches and posts a multipart form with an
 * encrypted api_signature header through OkHttp. OkHttp's callbacks run off the main thread, so
 * they report through handler: message 0 carries a successful response body and message 1 means a
 * transport or HTTP failure. The handler always calls hideProgress before showing a toast, and
 * showProgress and hideProgress share progressCard and the window's not-touchable flag, so every
 * path that shows the card must end in the handler or in hideProgress.
 */
package com.dalnoren.dealioandroidapp;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dalnoren.dealioandroidapp.api.ApiUtils;
import com.dalnoren.dealioandroidapp.auth.AesCrypto;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;

import java.io.IOException;

import org.json.JSONObject;

public class ForgotPasswordActivity extends androidx.appcompat.app.AppCompatActivity {

    Toolbar toolbar;
    Button submitButton;
    EditText emailField;
    CardView progressCard;

    /**
     * Created while the activity is being constructed on the main thread, so this Handler is bound
     * to the main looper and its callback may touch views and show toasts.
     */
    public Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            hideProgress();
            String response = "";
            switch (msg.what) {
                case 0:
                    // For message 0 the body is in the message's data bundle under "response". A
                    // body like {"error":"true","response":"No account found"} toasts "No account
                    // found".
                    response = msg.getData().getString("response");
                    try {
                        JSONObject jsonObject = new JSONObject(response);

                        // An empty object {} shows no toast, though the progress card is already
                        // hidden. A missing "error" or "response" key makes getString throw, so
                        // the generic toast below is shown.
                        if (jsonObject.length() > 0) {
                            String error = jsonObject.getString("error");
                            String msg_user = jsonObject.getString("response");

                            if (error.equalsIgnoreCase("true")) {
                                Toast.makeText(ForgotPasswordActivity.this, msg_user, Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(ForgotPasswordActivity.this, msg_user, Toast.LENGTH_LONG).show();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Also reached when the body is not JSON at all, because the JSONObject
                        // constructor throws.
                        String errorMsg = "Unable to perform this request at this point in time. Please try again after sometime.";
                        Toast.makeText(ForgotPasswordActivity.this, errorMsg, Toast.LENGTH_LONG).show();
                    }
                    break;
                // Sent from both onFailure and non-2xx responses, with no data attached.
                case 1:
                    Toast.makeText(ForgotPasswordActivity.this, "There was an error while contacting our servers. Please try again later.", Toast.LENGTH_LONG).show();
                    break;
            }
            return true;
        }
    });

    /**
     * Undoes showProgress. Clearing FLAG_NOT_TOUCHABLE is what makes the screen respond to taps
     * again.
     */
    private void hideProgress() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressCard.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, ForgotPasswordActivity.class.getSimpleName());
        mFirebaseAnalytics.logEvent("android_screen_view", bundle);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because setSupportActionBar was just called. The up
        // arrow arrives as android.R.id.home in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        progressCard = (CardView) findViewById(R.id.cardView_progress);
        // Hidden until showProgress runs for a submit.
        progressCard.setVisibility(View.GONE);

        emailField = (EditText) findViewById(R.id.editText_email_address);
        submitButton = (Button) findViewById(R.id.button_submit);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String emailString = emailField.getText().toString();

                if (TextUtils.isEmpty(emailString)) {
                    emailField.setError("Email Address cannot be empty");
                } else if (!Patterns.EMAIL_ADDRESS.matcher(emailString).matches()) {
                    emailField.setError("Email Address is not in a valid format");
                } else {
                    submitRequest(emailString);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow closes this screen. The item is still passed to super afterwards.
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

    private void submitRequest(String email) {

        // Must run before the asynchronous call so touches are blocked until the handler or the
        // catch block hides the card.
        showProgress(getResources().getString(R.string.please_wait), "Submitting your request...");

        String urlToPost = DealIOApp.getBaseUrl() + "user/forgotpwd?app=1";

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Falls back to an empty string when no address has been stored, so both the form and the
        // signature still carry the key.
        String ipAddress = sharedPreferences.getString("ip_address", "");

        Bundle bundle = new Bundle();
        bundle.putString("url", urlToPost);
        // The start time and bundle are captured by the callbacks to record status, response and
        // elapsed time for this request.
        long startTime = System.currentTimeMillis();

        try {
            OkHttpClient client = ApiUtils.createHttpClient();

            // The form fields email and ip_address mirror the signed JSON below. The JSON also
            // adds the UTC timestamp "dt".
            MultipartBody.Builder formBuiler = new MultipartBody.Builder();
            formBuiler.setType(MultipartBody.FORM);
            formBuiler.addFormDataPart("email", email);
            formBuiler.addFormDataPart("ip_address", ipAddress);
            MultipartBody formBody = formBuiler.build();

            JSONObject object = new JSONObject();
            object.put("email", email);
            object.put("dt", ApiUtils.getUtcTimestamp());
            object.put("ip_address", ipAddress);

            // The request payload is encrypted and sent as the signature header
            String signature = AesCrypto.encrypt(object.toString()).getPayload();

            // The encrypted payload is wrapped as {"signature": ...}, and that JSON text is the
            // header value.
            JSONObject signatureObject = new JSONObject();
            signatureObject.put("signature", signature);

            Request.Builder reqBuilder = new Request.Builder();
            reqBuilder.addHeader("Content-Type", "application/json");
            reqBuilder.addHeader("api_signature", signatureObject.toString());
            reqBuilder.url(urlToPost);
            reqBuilder.post(formBody);

            Request request = reqBuilder.build();

            // enqueue returns at once. The result arrives later on an OkHttp worker thread, so UI
            // work there goes through handler.
            client.newCall(request)
                    .enqueue(new Callback() {
                        @Override
                        public void onFailure(okhttp3.Call call, IOException e) {
                            e.printStackTrace();
                            // The handler hides the progress view on the main thread
                            ForgotPasswordActivity.this.handler.sendEmptyMessage(1);
                            // This bundle is the outer one from submitRequest, captured by the
                            // anonymous callback.
                            bundle.putString("status", "failed");
                            bundle.putString("response", e.getLocalizedMessage());
                            bundle.putString("time_taken", ApiUtils.getElapsedTime(startTime));
                        }

                        @Override
                        public void onResponse(okhttp3.Call call, Response response) throws IOException {
                            // The body is read before the status check so a failed response can
                            // still be parsed for error_description.
                            String responseString = response.body().string();
                            if (response.isSuccessful()) {
                                // A fresh bundle, local to this branch, is used as the message
                                // data. The outer bundle keeps only the failure fields.
                                Bundle bundle = new Bundle();
                                bundle.putString("response", responseString);
                                Message msg = new Message();
                                msg.setData(bundle);
                                msg.what = 0;
                                handler.sendMessage(msg);
                            } else {
                                // The user sees the generic server error for any non-2xx status.
                                // The server's error_description is recorded only in the bundle.
                                ForgotPasswordActivity.this.handler.sendEmptyMessage(1);
                                try {
                                    JSONObject jsonObject = new JSONObject(responseString);
                                    String errorDescription = jsonObject.getString("error_description");

                                    bundle.putString("status", "failed");
                                    bundle.putString("response", errorDescription);
                                    bundle.putString("time_taken", ApiUtils.getElapsedTime(startTime));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // When the error body is not JSON or has no error_description,
                                    // the raw body is recorded instead.
                                    bundle.putString("status", "failed");
                                    bundle.putString("response", responseString);
                                    bundle.putString("time_taken", ApiUtils.getElapsedTime(startTime));
                                }
                            }
                        }
                    });

        } catch (Exception e) {
            // Runs on the main thread, because submitRequest is called from the click listener, so
            // the toast and hideProgress are called directly. Failures while building the JSON or
            // signature land here before any request is sent.
            e.printStackTrace();
            Toast.makeText(ForgotPasswordActivity.this, "There was an error while contacting our servers. Please try again later.", Toast.LENGTH_LONG).show();
            hideProgress();
            bundle.putString("status", "failed");
            bundle.putString("response", "json_construction_error");
            bundle.putString("time_taken", ApiUtils.getElapsedTime(startTime));
        }
    }

    private void showProgress(String title, String message) {
        // FLAG_NOT_TOUCHABLE makes the window ignore all touches, which blocks a second submit
        // while the request is in flight.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressCard.setVisibility(View.VISIBLE);
        // The title and message views are looked up inside the card each time, so the card's
        // layout must contain both ids.
        TextView progressTitle = (TextView) progressCard.findViewById(R.id.textView_title);
        TextView progressMessage = (TextView) progressCard.findViewById(R.id.textView_message);

        progressTitle.setText(title);
        progressMessage.setText(message);
    }
}
