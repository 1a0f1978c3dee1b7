/*
 * Lets the user attach a receipt image or type a receipt code for one campaign, upload it, and
 * then choose where to go next. onCreate turns the "campaign" JSON extra into a Deal, checks the
 * camera and storage permissions, and reports status "2" for the campaign. Tapping the image opens
 * a camera-plus-gallery chooser or a gallery-only chooser, and onActivityResult decodes the result
 * into a downsampled bitmap. The upload button gets a fresh token and calls uploadReceipt, which
 * posts a multipart form on OkHttp's threads. The outcome goes to messageHandler as message 1 or
 * 2, and on success it reports status "3" and sets the next-step buttons from campaign.dealId.
 */
package com.dalnoren.dealioandroidapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.dalnoren.dealioandroidapp.api.ApiUtils;
import com.dalnoren.dealioandroidapp.api.AppUtils;
import com.dalnoren.dealioandroidapp.api.Deal;
import com.dalnoren.dealioandroidapp.auth.TokenData;
import com.dalnoren.dealioandroidapp.auth.TokenManager;
import com.dalnoren.dealioandroidapp.profile.User;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Holds the picked image, the parsed campaign and the permission flags as fields, which the
 * callbacks below read and write.
 */
public class UploadActivity extends AppCompatActivity {

    ImageView imageView;
    Button uploadButton;
    EditText couponCodeInput;
    CardView progressCard;
    Toolbar toolbar;
    /**
     * Full-resolution picture from the last pick; the upload click handler checks only whether it
     * is null.
     */
    Bitmap receiptBitmap;
    /**
     * Downsampled picture shown in imageView, and the bitmap that uploadReceipt actually sends.
     */
    Bitmap scaledBitmap;
    CardView nextStepCard;
    TextView nextStepText;
    Button positiveButton;
    Button neutralButton;
    Button negativeButton;
    View successPopUp;

    boolean cameraGranted = false;
    boolean storageReadGranted = false;
    boolean storageWriteGranted = false;
    boolean allPermissionsGranted = false;
    /**
     * Set only when the picked image decoded without error; uploadReceipt uses it to choose
     * between an image body and a receipt-text body.
     */
    boolean hasCapturedImage = false;
    /**
     * Collects only the permissions found denied in onCreate, in the order checked, so they can be
     * requested in one call.
     */
    List<String> missingPermissions = new ArrayList<>();
    /**
     * Optional "deal_id" extra; when present, the success pop-up's OK button reopens
     * Deals_v2_Activity with it.
     */
    String dealId;
    /**
     * Output location that launchCameraChooser gives to camera apps; onActivityResult reads it
     * back when the result looks like a camera capture.
     */
    private Uri imageUri;

    String campaignJson = "";
    /**
     * Parsed from campaignJson in onCreate; stays null when the intent has no extras, yet the
     * status reports, the upload and every next-step button read its fields.
     */
    Deal campaign = null;

    /**
     * Shows both the success overlay and the next-step card; its OK button finishes the activity
     * whether or not a deal id was passed.
     */
    private void showSuccessPopUp() {
        successPopUp.setVisibility(View.VISIBLE);
        nextStepCard.setVisibility(View.VISIBLE);
        ((Button) successPopUp.findViewById(R.id.button_ok)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dealId != null) {
                    startActivity(new Intent(UploadActivity.this, Deals_v2_Activity.class).putExtra("deal_id",
                            dealId));
                }
                finish();
            }
        });
    }

    /**
     * Built with the one-argument constructor during field initialisation, so it is bound to the
     * main thread's looper; OkHttp callbacks post 1 (success) or 2 (failure) here to get back onto
     * the UI thread. Each message hides the progress card first, which also makes the window
     * touchable again.
     */
    public Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            hideProgress();
            switch (msg.what) {
                // Success path: report the completed status, set the next-step texts for this
                // campaign type, then show the pop-up.
                case 1:
                    Bundle bundle = new Bundle();
                    bundle.putString("url", campaign.actionLink);
                    // Status "3" is reported in the background; a token failure is ignored, so the
                    // success UI appears either way.
                    TokenManager.getInstance(getApplicationContext()).getToken(new TokenManager.TokenCallback() {
                        @Override
                        public void onSuccess(TokenData token) {
                            reportCampaignStatus(token.getAccessToken(), "3");
                        }

                        @Override
                        public void onFailure(String error) {
                        }
                    });
                    // dealId is a string that Integer.parseInt parses again in each branch; types
                    // 1, 2 and 3 get two buttons with the neutral one hidden, while 5 and 6 get
                    // three buttons that point at each other's screens.
                    if (Integer.parseInt(campaign.dealId) == 1) {
                        nextStepText.setText(getResources().getString(R.string.check_out_dow));
                        positiveButton.setText(getResources().getString(R.string.take_me));
                        negativeButton.setText(getResources().getString(R.string.go_home));
                        neutralButton.setVisibility(View.GONE);
                    } else if (Integer.parseInt(campaign.dealId) == 2) {
                        nextStepText.setText(getResources().getString(R.string.check_out_more_deals));
                        positiveButton.setText(getResources().getString(R.string.take_me));
                        negativeButton.setText(getResources().getString(R.string.go_home));
                        neutralButton.setVisibility(View.GONE);
                    } else if (Integer.parseInt(campaign.dealId) == 3) {
                        nextStepText.setText(getResources().getString(R.string.check_out_dom));
                        positiveButton.setText(getResources().getString(R.string.take_me));
                        negativeButton.setText(getResources().getString(R.string.go_home));
                        neutralButton.setVisibility(View.GONE);
                    } else if (Integer.parseInt(campaign.dealId) == 5) {
                        nextStepText.setText(getResources().getString(R.string.earn_message));
                        positiveButton.setText(getResources().getString(R.string.back_to_earn));
                        neutralButton.setText(getResources().getString(R.string.go_to_win));
                        negativeButton.setText(getResources().getString(R.string.go_home));
                    } else if (Integer.parseInt(campaign.dealId) == 6) {
                        nextStepText.setText(getResources().getString(R.string.win_message));
                        positiveButton.setText(getResources().getString(R.string.back_to_win));
                        neutralButton.setText(getResources().getString(R.string.go_to_earn));
                        negativeButton.setText(getResources().getString(R.string.go_home));
                    } else {
                        nextStepText.setText(getResources().getString(R.string.check_out_more_deals));
                        positiveButton.setText(getResources().getString(R.string.take_me));
                        positiveButton.setVisibility(View.GONE);
                        negativeButton.setText(getResources().getString(R.string.go_home));
                    }
                    // Sets RESULT_OK straight away so the caller sees a completed upload even if
                    // the user leaves with back instead of a pop-up button.
                    setResult(Activity.RESULT_OK, new Intent());
                    // Disabled after success so the same receipt can't be submitted a second time
                    // from this screen.
                    uploadButton.setEnabled(false);
                    showSuccessPopUp();
                    break;
                // Failure path; the progress card is already hidden above, so only a toast is
                // needed.
                case 2:
                    Toast.makeText(UploadActivity.this, "Couldn't upload the details, Please try again.",
                            Toast.LENGTH_LONG).show();
                    break;
            }
            return true;
        }
    });

    /**
     * FLAG_NOT_TOUCHABLE blocks every touch on the window while the upload runs; hideProgress must
     * clear it or the screen stays frozen.
     */
    private void showProgress(String title, String message) {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressCard.setVisibility(View.VISIBLE);
        TextView text_title = progressCard.findViewById(R.id.textView_title);
        TextView text_message = progressCard.findViewById(R.id.textView_message);
        text_title.setText(title);
        text_message.setText(message);
    }

    private void hideProgress() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressCard.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 belongs to both chooser launchers, so camera and gallery results arrive
        // here alike.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            // Camera apps that write to EXTRA_OUTPUT often return no data URI, so a missing URI is
            // treated as a capture; a returned URI counts as camera only when the action is
            // ACTION_IMAGE_CAPTURE.
            boolean isCamera = true;
            if (data != null && data.getData() != null) {
                String action = data.getAction();
                isCamera = action != null && action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
            }

            Uri selectedImageUri;
            if (isCamera) {
                selectedImageUri = imageUri;
            } else {
                selectedImageUri = data.getData();
            }

            if (selectedImageUri != null) {
                try {
                    // Loads the full image, then recompresses it as quality-100 JPEG only to get
                    // bytes that decodeSampledBitmap can decode at reduced size.
                    receiptBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImageUri);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    receiptBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    byte[] imageInByte = stream.toByteArray();
                    // Targets about 600x600; for example a 4000x3000 photo is decoded with sample
                    // size 5 (see computeSampleSize).
                    Bitmap bitmap = decodeSampledBitmap(imageInByte, 600, 600);
                    imageView.setImageBitmap(bitmap);
                    // Reads the bitmap back from the ImageView's drawable, which is the bitmap set
                    // just above.
                    scaledBitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                    hasCapturedImage = true;
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failed load leaves hasCapturedImage false, so a later upload sends the
                    // typed text instead of an image.
                    hasCapturedImage = false;
                }
            } else {
                // Reached when the capture branch finds imageUri null, for example when no camera
                // chooser ran first.
                showAlertDialog("Error", "There was a problem converting the captured image, please use a " +
                        "different method to upload the image.");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload);
        // Logs a screen-view event named after this class with Firebase Analytics.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle analyticsBundle = new Bundle();
        analyticsBundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, UploadActivity.class.getSimpleName());
        mFirebaseAnalytics.logEvent("android_screen_view", analyticsBundle);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The up arrow is handled as a plain finish in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        progressCard = findViewById(R.id.cardView_progress);
        progressCard.setVisibility(View.GONE);
        imageView = findViewById(R.id.imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickReceiptImage();
            }
        });
        couponCodeInput = findViewById(R.id.editText_coupon_code);
        uploadButton = findViewById(R.id.button_upload);
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String couponCode = couponCodeInput.getText().toString();
                // Requires at least one of a picked image or a typed code; both empty only shows a
                // toast.
                if (receiptBitmap == null && TextUtils.isEmpty(couponCode)) {
                    Toast.makeText(UploadActivity.this, "You should either add an Image or a Receipt to " +
                            "upload", Toast.LENGTH_LONG).show();
                } else {
                    // A token is requested on every tap, and the upload starts only inside the
                    // success callback.
                    TokenManager.getInstance(getApplicationContext()).getToken(new TokenManager.TokenCallback() {
                        @Override
                        public void onSuccess(TokenData token) {
                            // Re-reads the text field when the token arrives, so edits made while
                            // waiting are included.
                            uploadReceipt(scaledBitmap, couponCodeInput.getText().toString(), token.getAccessToken(),
                                    campaign.actionCompletionUrl);
                        }

                        @Override
                        public void onFailure(String error) {
                            // A token failure goes through the handler so the user gets the same
                            // failure toast as a failed upload.
                            messageHandler.sendEmptyMessage(2);
                        }
                    });
                }
            }
        });

        successPopUp = findViewById(R.id.layout_success_pop_up);
        successPopUp.setVisibility(View.GONE);

        nextStepCard = findViewById(R.id.cardView_next_step);
        nextStepCard.setVisibility(View.GONE);
        nextStepText = findViewById(R.id.textView_next_step_description);
        positiveButton = findViewById(R.id.button_positive);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each campaign type opens its own screen; types 5 and 6 add REORDER_TO_FRONT and
                // CLEAR_TOP to go back to an existing Earn or Win screen instead of stacking a new
                // one.
                if (Integer.parseInt(campaign.dealId) == 1) {
                    startActivity(new Intent(UploadActivity.this, DealOfTheWeekActivity.class));
                } else if (Integer.parseInt(campaign.dealId) == 2) {
                    startActivity(new Intent(UploadActivity.this, EarnActivity.class));
                } else if (Integer.parseInt(campaign.dealId) == 3) {
                    startActivity(new Intent(UploadActivity.this, DealOfTheMonthActivity.class));
                } else if (Integer.parseInt(campaign.dealId) == 5) {
                    startActivity(new Intent(UploadActivity.this, EarnActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                } else if (Integer.parseInt(campaign.dealId) == 6) {
                    startActivity(new Intent(UploadActivity.this, WinActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                }
                setResult(Activity.RESULT_OK, new Intent());
                finish();
            }
        });
        neutralButton = findViewById(R.id.button_neutral);
        neutralButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Matches the texts set in messageHandler: types 1 to 3 hide this button, 5 jumps
                // to Win and 6 to Earn.
                if (Integer.parseInt(campaign.dealId) == 1 || Integer.parseInt(campaign.dealId) == 2 || Integer.parseInt(campaign.dealId) == 3) {

                } else if (Integer.parseInt(campaign.dealId) == 5) {
                    startActivity(new Intent(UploadActivity.this, WinActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                } else if (Integer.parseInt(campaign.dealId) == 6) {
                    startActivity(new Intent(UploadActivity.this, EarnActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                }
                setResult(Activity.RESULT_OK, new Intent());
                finish();
            }
        });
        negativeButton = findViewById(R.id.button_negative);
        // Returns to the dashboard with CLEAR_TOP so the screens above it in the task are closed.
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_OK, new Intent());
                startActivity(new Intent(UploadActivity.this, DashboardActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                finish();
                Bundle bundle = new Bundle();
                bundle.putString("campaign_type", campaign.dealName);
            }
        });


        // Both extras are optional here; without a "campaign" extra the Gson parse is skipped and
        // campaign stays null.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            dealId = bundle.getString("deal_id");
            campaignJson = bundle.getString("campaign");
            Gson gson = new Gson();
            campaign = gson.fromJson(campaignJson, Deal.class);
        }

        //check for permissions
        if (ContextCompat.checkSelfPermission(UploadActivity.this, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED) {
            cameraGranted = true;
        } else {
            cameraGranted = false;
            missingPermissions.add(Manifest.permission.CAMERA);
        }
        if (ContextCompat.checkSelfPermission(UploadActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
            storageReadGranted = true;
        } else {
            storageReadGranted = false;
            missingPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(UploadActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
            storageWriteGranted = true;
        } else {
            storageWriteGranted = false;
            missingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (cameraGranted && storageWriteGranted && storageReadGranted) {
            allPermissionsGranted = true;
        } else {
            allPermissionsGranted = false;
            // The request goes out only when at least one permission is missing, with request code
            // 1, which onRequestPermissionsResult handles.
            requestPermissions(missingPermissions.toArray(new String[missingPermissions.size()]),
                    getApplicationContext(), this);
        }

        // Status "2" is reported every time the screen is created; a token failure is silently
        // ignored.
        TokenManager.getInstance(getApplicationContext()).getToken(new TokenManager.TokenCallback() {
            @Override
            public void onSuccess(TokenData token) {
                reportCampaignStatus(token.getAccessToken(), "2");
            }

            @Override
            public void onFailure(String error) {
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up navigation just closes this screen and does not start a parent activity.
            case android.R.id.home:
                this.finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array, as for a cancelled request, leaves allPermissionsGranted
                // unchanged.
                if (grantResults.length > 0) {
                    int i = 0;
                    // The loop stops at the first denial, so i reaches grantResults.length only
                    // when all were granted; for example [GRANTED, DENIED, GRANTED] stops at i = 1
                    // and shows the toast. The three single-permission flags are not updated here.
                    for (i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            allPermissionsGranted = false;
                            break;
                        }
                    }
                    if (i == grantResults.length) {
                        allPermissionsGranted = true;
                    } else {
                        Toast.makeText(getApplicationContext(), "Permission Denied, Cannot access camera and " +
                                "associated features.", Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The camera chooser is offered only when camera, read and write permissions were all granted;
     * otherwise only the gallery is offered.
     */
    protected void pickReceiptImage() {
        if (allPermissionsGranted) {
            launchCameraChooser();
        } else {
            launchGalleryChooser();
        }
    }

    public void launchCameraChooser() {
        // The capture target is a fixed file at the root of external storage, replaced on each
        // capture; FileProvider.getUriForFile throws if this path is not covered by the provider's
        // configured paths.
        final String dir = Environment.getExternalStorageDirectory() + File.separator;
        File newfile = new File(dir, "receipt.png");
        imageUri = FileProvider.getUriForFile(this, "com.dalnoren.dealioandroidapp.fileprovider", newfile);
        // offer every camera app next to the gallery picker
        List<Intent> cameraIntents = new ArrayList<Intent>();
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        PackageManager packageManager = getPackageManager();
        // Each activity that handles image capture gets its own explicit intent with the same
        // EXTRA_OUTPUT, so whichever camera the user picks writes to imageUri.
        List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        for (ResolveInfo res : listCam) {
            final String packageName = res.activityInfo.packageName;
            final Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            cameraIntents.add(intent);
        }

        Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
        galleryIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

        // The chooser is built around the gallery intent, and EXTRA_INITIAL_INTENTS adds the
        // camera entries beside it; request code 1 sends the result to onActivityResult.
        Intent chooserIntent = Intent.createChooser(galleryIntent, "Choose Profile Picture");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[]{}));

        startActivityForResult(chooserIntent, 1);
    }

    /**
     * Gallery-only variant; its result always carries a data URI, so onActivityResult takes it
     * from data.getData().
     */
    public void launchGalleryChooser() {
        Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
        galleryIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

        Intent chooserIntent = Intent.createChooser(galleryIntent, "Choose Profile Picture");
        startActivityForResult(chooserIntent, 1);
    }

    /**
     * Sends a GET with the campaign fields and status in the query string; only the referral code
     * and email are URI-encoded, the other values are appended as they are. The response body is
     * read and discarded and failures are only logged, so callers never learn the outcome.
     */
    private void reportCampaignStatus(String access_token, String status) {
        String url = DealIOApp.getBaseUrl() + "?access_token=" + access_token +
                "&form_action=api_status_insert&campaign_id=" + campaign.id +
                "&audience_id=" + campaign.audienceId + "&referral_code=" +
                Uri.encode(User.getInstance().getReferral_code()) + "&day=" + campaign.days +
                "&action_id=" + campaign.action + "&campaign_status=" + status + "&email=" +
                Uri.encode(User.getInstance().getEmail()) + "&app=1";
        try {
            OkHttpClient httpClient = ApiUtils.createHttpClient();
            final Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.header("Content-Type", "application/json");
            // Every request from this screen carries the api_signature header built by AppUtils.
            requestBuilder.header("api_signature", AppUtils.buildSignedRequest(getApplicationContext()));
            requestBuilder.url(url);
            requestBuilder.get();

            Call call = httpClient.newCall(requestBuilder.build());
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        response.body().string();
                    }
                    response.close();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Does nothing once allPermissionsGranted is true; the result comes back through
     * onRequestPermissionsResult with code 1.
     */
    public void requestPermissions(String[] permissions, Context context, Activity activity) {
        if (!allPermissionsGranted) {
            ActivityCompat.requestPermissions(activity, permissions, 1);
        }
    }

    /**
     * Decodes twice: the first pass, with inJustDecodeBounds, fills only outWidth and outHeight,
     * which computeSampleSize then turns into the sample size for the real decode.
     */
    public Bitmap decodeSampledBitmap(byte[] bytes, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        options.inSampleSize = computeSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    /**
     * Returns 1 unless a side exceeds the target; otherwise it divides the shorter side by its
     * target and rounds. For 4000x3000 with 600x600 this gives round(3000/600) = 5, and for
     * 700x650 it gives round(650/600) = 1. BitmapFactory may round a non-power-of-two sample size
     * down to a power of two.
     */
    public int computeSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            if (width > height) {
                inSampleSize = Math.round((float) height / (float) reqHeight);
            } else {
                inSampleSize = Math.round((float) width / (float) reqWidth);
            }
        }
        return inSampleSize;
    }

    /**
     * Shows the blocking progress card, then builds a multipart form whose content depends on
     * hasCapturedImage; the result comes back only through messageHandler.
     */
    public void uploadReceipt(Bitmap bitmap, String couponCode, String access_token, String actionUrl) {
        showProgress(getResources().getString(R.string.please_wait), getResources().getString(R.string.uploading));
        RequestBody requestBody;
        Bundle bundle = new Bundle();
        long startTime = System.currentTimeMillis();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The stored IP address falls back to an empty string when the preference was never saved,
        // and is sent as the ip_address part either way.
        String ip = prefs.getString("ip_address", "");
        try {
            if (hasCapturedImage) {
                // The image is compressed to JPEG and written to receipt.jpg in the cache
                // directory, overwriting any earlier copy, then attached from that file as the
                // "image" part.
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                byte[] bitmapBytes = stream.toByteArray();
                File f = new File(getCacheDir(), "receipt.jpg");
                f.createNewFile();
                FileOutputStream fos = new FileOutputStream(f);
                fos.write(bitmapBytes);
                fos.flush();
                fos.close();
                MultipartBody.Builder formBody = new MultipartBody.Builder();
                formBody.setType(MultipartBody.FORM);
                formBody.addFormDataPart("image", "receipt.png", RequestBody.create(MediaType.parse(
                        "image/*"),
                        f));
                formBody.addFormDataPart("email", User.getInstance().getEmail());
                formBody.addFormDataPart("ip_address", ip);

                requestBody = formBody.build();
            } else {
                // Without a usable image only the typed text is sent, as the receipt_text part.
                MultipartBody.Builder formBody = new MultipartBody.Builder();
                formBody.setType(MultipartBody.FORM);
                formBody.addFormDataPart("receipt_text", couponCode);
                formBody.addFormDataPart("email", User.getInstance().getEmail());
                formBody.addFormDataPart("ip_address", ip);
                requestBody = formBody.build();
            }
            // Removes the literal "access_token=no&" from the campaign's URL before appending the
            // real token; this assumes actionUrl already has a query string, since the token is
            // added with "&".
            actionUrl = actionUrl.replace("access_token=no&", "");
            String uploadUrl = actionUrl + "&access_token=" + access_token;
            // A non-empty code is also added to the URL, URL-encoded as UTF-8, so it travels both
            // in the query string and, in text mode, in the form.
            if (!couponCode.equalsIgnoreCase("")) {
                uploadUrl = uploadUrl + "&receipt_text=" + URLEncoder.encode(couponCode, "UTF-8");
            }
            // bundle collects the request URL here, and on failure the status, the error text and
            // the elapsed time since startTime.
            bundle.putString("url", uploadUrl);
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.header("Content-Type", "application/json");
            requestBuilder.header("api_signature", AppUtils.buildSignedRequest(getApplicationContext()));
            requestBuilder.url(uploadUrl);
            requestBuilder.post(requestBody);
            Request request = requestBuilder.build();

            OkHttpClient httpClient = ApiUtils.createHttpClient();
            Call call = httpClient.newCall(request);
            // OkHttp calls these methods on its own threads, so all UI changes go through
            // messageHandler.
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    messageHandler.sendEmptyMessage(2);
                    bundle.putString("status", "failed");
                    bundle.putString("response", e.getLocalizedMessage());
                    bundle.putString("time_taken", ApiUtils.getElapsedTime(startTime));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is read before the status check so an error response can be parsed;
                    // it holds only when the server returns a body.
                    String responseBody = response.body().string();
                    if (response.isSuccessful()) {
                        messageHandler.sendEmptyMessage(1);
                    } else {
                        messageHandler.sendEmptyMessage(2);
                        try {
                            // Error bodies are expected as JSON with "error_description"; anything
                            // else is recorded as the raw body text.
                            JSONObject jsonObject = new JSONObject(responseBody);
                            String msg = jsonObject.getString("error_description");
                            bundle.putString("response", msg);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            bundle.putString("response", responseBody);
                        }
                        bundle.putString("status", "failed");
                        bundle.putString("time_taken", ApiUtils.getElapsedTime(startTime));
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(UploadActivity.this, "Cannot perform this operation at this point in time. Please " +
                    "try again later.", Toast.LENGTH_LONG).show();
            messageHandler.sendEmptyMessage(2);
        }

    }


    /**
     * Simple one-button dialog used for image-conversion errors; OK only dismisses it.
     */
    private void showAlertDialog(String title, String message) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(title);
        alert.setMessage(message);
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = alert.create();
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertDialog.show();
    }
}
