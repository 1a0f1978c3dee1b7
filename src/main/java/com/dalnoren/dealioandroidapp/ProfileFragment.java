/*
 * Shows and edits the signed-in user's profile, and relays screen actions to the host activity
 * through ProfileListener, which onAttach requires the host to implement. onViewCreated finds the
 * widgets, wires their clicks and fills them from the User singleton through displayProfile. A
 * profile picture is taken through a camera or gallery chooser, downsampled and kept for upload.
 * saveProfile validates the fields, gets a token and posts a multipart update; OkHttp callbacks
 * run off the UI thread and pass their results to messageHandler. After a successful update,
 * messageHandler re-fetches the profile, saves it and redraws the screen.
 */
package com.dalnoren.dealioandroidapp;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.dalnoren.dealioandroidapp.api.ApiUtils;
import com.dalnoren.dealioandroidapp.api.AppUtils;
import com.dalnoren.dealioandroidapp.api.CityArrays;
import com.dalnoren.dealioandroidapp.auth.AesCrypto;
import com.dalnoren.dealioandroidapp.auth.AppPreferences;
import com.dalnoren.dealioandroidapp.auth.AuthManager;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Profile Fragment
 *
 */

public class ProfileFragment extends Fragment {

    TextView signOutNoText, signOutYesText;
    private ProfileListener listener;
    /**
     * Content URI that the camera apps write into; set by startCameraCapture and read back in
     * onActivityResult when the result carries no data URI.
     */
    private Uri photoUri;
    /**
     * pickedBitmap holds the full-size picked image; avatarBitmap holds the downsampled copy shown
     * in profileImage, and that copy is what uploadProfile sends.
     */
    Bitmap pickedBitmap, avatarBitmap;
    private Context context;

    LinearLayout followUsLayout, privacyLayout, termsLayout, contactUsLayout, rateUsLayout;
    CardView changeLanguage;
    AppCompatSpinner stateSpinner, citySpinner;
    EditText firstNameEdit, lastNameEdit, streetEdit;
    TextView userIdText, nameText, emailText, phoneText, email2Text, versionText, emailStatusText, informationEditText, addressEditText;
    TextView initialsText;
    ImageView editPictureButton, profileImage;
    Button signOutButton;

    //boolean checking permissions upon selection of profile picture
    boolean cameraPermitted = false;
    boolean readStoragePermitted = false;
    boolean writeStoragePermitted = false;
    boolean allPermissionsGranted = false;

    /**
     * Set only after a picked image has been decoded and shown; decides whether uploadProfile adds
     * the avatar part to the form.
     */
    boolean avatarChanged = false;

    /**
     * False means the next state-spinner selection event is skipped, so the city list that was
     * just built and selected stays as it is.
     */
    boolean stateSpinnerPrimed = false;

    /**
     * Each flag records whether its section's toggle label currently reads cancel; notifyEditState
     * reports the OR of the two flags to the host.
     */
    boolean nameEditing = false;
    boolean addressEditing = false;

    /**
     * The host hears true while either the name section or the address section is being edited,
     * and false once both are closed.
     */
    private void notifyEditState() {
        if (nameEditing || addressEditing) {
            if (listener != null) listener.setEditing(true);
        } else {
            if (listener != null) listener.setEditing(false);
        }
    }

    /**
     * Collects each permission found missing by checkPermissions, to be passed to one permission
     * request.
     */
    List<String> pendingPermissions = new ArrayList<>();

    /**
     * Checks the camera, read-storage and write-storage permissions one by one. If all three are
     * held, the picker opens right away. Otherwise the missing ones are requested, and
     * onRequestPermissionsResult opens the picker once the user answers.
     */
    private void checkPermissions() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            cameraPermitted = true;
        } else {
            cameraPermitted = false;
            pendingPermissions.add(Manifest.permission.CAMERA);
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            readStoragePermitted = true;
        } else {
            readStoragePermitted = false;
            pendingPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            writeStoragePermitted = true;
        } else {
            writeStoragePermitted = false;
            pendingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        // allPermissionsGranted later decides which picker pickProfileImage opens, so it must be
        // set before that call.
        if (cameraPermitted && writeStoragePermitted && readStoragePermitted) {
            allPermissionsGranted = true;
            pickProfileImage();
        } else {
            allPermissionsGranted = false;
            // Uses request code 1, which onRequestPermissionsResult matches.
            requestAppPermissions(pendingPermissions.toArray(new String[pendingPermissions.size()]), context.getApplicationContext(), getActivity());
        }
    }

    /**
     * Interface for interaction with the host activity
     */
    public interface ProfileListener {
        void showProgress();

        /**
         * Called by messageHandler for results 1, 2 and 3, ending the indicator that uploadProfile
         * started with showProgress.
         */
        void hideProgress2();

        void onFollowUsClicked();

        void onPrivacyClicked();

        void onTermsClicked();

        void onContactUsClicked();

        void onRateUsClicked();

        void onVerifyEmailClicked();

        void onSignOutConfirmed();

        void onChangeLanguageClicked();

        /**
         * Told true whenever a section opens for editing or a picture has been picked, and false
         * when both sections are closed.
         */
        void setEditing(boolean isEditing);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_profile_v2, container, false);
    }

    /**
     * Confirmation panel for sign-out; it starts hidden, the sign-out button shows it and the no
     * option hides it again.
     */
    View signOutPopup;

    /**
     * Runs after onAttach, so context and listener are already set here. Every click handler below
     * runs only after this method returns, which is why the address toggle can use the spinners
     * even though they are looked up further down.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppPreferences preferences = new AppPreferences(context.getApplicationContext());
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, ProfileFragment.class.getSimpleName());
        // Logs a screen-view event named after this class's simple name.
        mFirebaseAnalytics.logEvent("android_screen_view", bundle);

        userIdText = (TextView) view.findViewById(R.id.textView_user_id);
        nameText = (TextView) view.findViewById(R.id.textView_name);
        emailText = (TextView) view.findViewById(R.id.textView_email_address);
        phoneText = (TextView) view.findViewById(R.id.textView_phone_number);
        email2Text = (TextView) view.findViewById(R.id.textView_email_address_2);

        firstNameEdit = (EditText) view.findViewById(R.id.editText_first_name);
        lastNameEdit = (EditText) view.findViewById(R.id.editText_last_name);
        streetEdit = (EditText) view.findViewById(R.id.editText_street);

        initialsText = (TextView) view.findViewById(R.id.textView_profile_picture);

        profileImage = view.findViewById(R.id.imageView_profile_picture);
        editPictureButton = view.findViewById(R.id.imageView_edit_profile_pic);

        editPictureButton = view.findViewById(R.id.imageView_edit_profile_pic);
        // Each tap checks the permissions again, then opens the picker that matches what is
        // granted.
        editPictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkPermissions();
            }
        });

        versionText = (TextView) view.findViewById(R.id.textView_version);
        signOutPopup = view.findViewById(R.id.signout_pop_up);
        signOutPopup.setVisibility(View.GONE);
        signOutButton = view.findViewById(R.id.button_sign_out);
        // The confirmation panel appears only when a host listener is attached.
        signOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    signOutPopup.setVisibility(View.VISIBLE);
                }
            }
        });

        signOutNoText = view.findViewById(R.id.signOut_no);
        signOutNoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signOutPopup.setVisibility(View.GONE);
            }
        });
        signOutYesText = view.findViewById(R.id.signOut_yes);
        signOutYesText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sign-out is carried out only by the host; this fragment does nothing more here.
                listener.onSignOutConfirmed();
            }
        });

        followUsLayout = view.findViewById(R.id.ll_follow_us);
        followUsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onFollowUsClicked();
                }
            }
        });

        privacyLayout = view.findViewById(R.id.ll_privacy);
        privacyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPrivacyClicked();
                }
            }
        });

        termsLayout = view.findViewById(R.id.ll_terms);
        termsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onTermsClicked();
                }
            }
        });

        contactUsLayout = view.findViewById(R.id.ll_contact_us);
        contactUsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onContactUsClicked();
            }
            }
        });

        rateUsLayout = view.findViewById(R.id.ll_rate_us);
        rateUsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onRateUsClicked();
                }
            }
        });

        changeLanguage = view.findViewById(R.id.ll_change_language);
        changeLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onChangeLanguageClicked();
                }
            }
        });

        emailStatusText = view.findViewById(R.id.textView_email_status);

        TextView nameEditText = view.findViewById(R.id.textView_first_name_edit);
        TextView lastNameEditText = view.findViewById(R.id.textView_last_name_edit);
        informationEditText = view.findViewById(R.id.textView_info_edit);
        addressEditText = view.findViewById(R.id.textView_address_edit);
        emailStatusText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an unverified status, stored as "0", starts verification; any other value
                // makes the tap do nothing.
                if (User.getInstance().getEmail_verified().equalsIgnoreCase("0")) {
                    if (listener != null) {
                        listener.onVerifyEmailClicked();
                    }
                }
            }
        });

        informationEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap flips the section between editing and not editing. Opening it unlocks both
                // name fields and relabels the toggle to cancel.
                nameEditing = !nameEditing;
                if (nameEditing) {
                    informationEditText.setText(R.string.cancel);
                    firstNameEdit.setEnabled(true);
                    lastNameEdit.setEnabled(true);
                } else {
                    informationEditText.setText(R.string.edit);
                    firstNameEdit.setEnabled(false);
                    lastNameEdit.setEnabled(false);

                    // Cancelling throws away any typed changes by reloading the names stored in
                    // the User singleton.
                    firstNameEdit.setText(User.getInstance().getFirstname());
                    lastNameEdit.setText(User.getInstance().getLastname());
                }
                notifyEditState();
            }
        });

        addressEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the address section unlocks the street and both spinners. Cancelling
                // locks them and rebuilds both spinners from the stored user, in the same way
                // displayProfile does.
                addressEditing = !addressEditing;
                if (addressEditing) {
                    addressEditText.setText(R.string.cancel);
                    streetEdit.setEnabled(true);
                    stateSpinner.setEnabled(true);
                    citySpinner.setEnabled(true);
                } else {
                    // Cleared before the new state adapter is set, so the selection event it fires
                    // is skipped and does not replace the city list built just below.
                    stateSpinnerPrimed = false;
                    addressEditText.setText(R.string.edit);
                    streetEdit.setEnabled(false);
                    streetEdit.setText(User.getInstance().getStreet());
                    stateSpinner.setEnabled(false);

                    String[] stateList = getResources().getStringArray(R.array.states_array);
                    ArrayAdapter<CharSequence> stateAdapter = ArrayAdapter.createFromResource(context,
                            R.array.states_array, R.layout.item_spinner_label);
                    stateAdapter.setDropDownViewResource(R.layout.item_spinner_dropdown);
                    stateSpinner.setAdapter(stateAdapter);
                    stateSpinner.setSelection(Arrays.asList(stateList).indexOf(
                            User.getInstance().getState()));

                    citySpinner.setEnabled(false);

                    // The city list depends on the state position just selected. Example: state
                    // position 3 gives CityArrays.getCitiesArrayId(3), and that resource is loaded
                    // both as the adapter and as the array searched for the stored city.
                    int stateIndex = stateSpinner.getSelectedItemPosition();
                    int resourceId = CityArrays.getCitiesArrayId(stateIndex);
                    String[] citiesArray = getResources().getStringArray(resourceId);

                    ArrayAdapter<CharSequence> cityAdapter = ArrayAdapter.createFromResource(context,
                            resourceId, R.layout.item_spinner_label);
                    cityAdapter.setDropDownViewResource(R.layout.item_spinner_dropdown);
                    citySpinner.setAdapter(cityAdapter);
                    citySpinner.setSelection(Arrays.asList(citiesArray).indexOf(
                            User.getInstance().getCity()));
                }
                notifyEditState();
            }
        });

        // Looked up only after the toggle handlers that use them were set up, which works because
        // those handlers run later.
        stateSpinner = (AppCompatSpinner) view.findViewById(R.id.spinner_state);
        citySpinner = (AppCompatSpinner) view.findViewById(R.id.spinner_city);

        stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // Events after the skipped one come from the user picking a state. Each such event
                // swaps in that state's city list, and the city spinner shows its first entry.
                if (!stateSpinnerPrimed) {
                    stateSpinnerPrimed = true;
                } else {
                    int resourceId = CityArrays.getCitiesArrayId(position);
                    ArrayAdapter<CharSequence> citiesAdapter = ArrayAdapter.createFromResource(context,
                            resourceId, R.layout.item_spinner_label);
                    citiesAdapter.setDropDownViewResource(R.layout.item_spinner_dropdown);
                    citySpinner.setAdapter(citiesAdapter);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Fills the fields first, then locks them, so the screen opens read-only with both toggles
        // labelled edit.
        displayProfile();
        disableFields();
    }


    /**
     * Unlocks every editable field at once; it does not change the toggle labels or the editing
     * flags.
     */
    public void enableFields() {
        firstNameEdit.setEnabled(true);
        lastNameEdit.setEnabled(true);
        streetEdit.setEnabled(true);
        stateSpinner.setEnabled(true);
        citySpinner.setEnabled(true);
    }

    /**
     * With all permissions, the chooser offers the camera apps alongside the gallery; otherwise
     * only the gallery is offered.
     */
    protected void pickProfileImage() {
        if (allPermissionsGranted) {
            startCameraCapture();
        } else {
            startGalleryPick();
        }
    }

    /**
     * Copies the User singleton into the widgets. Nothing happens unless a user exists and is
     * logged in. messageHandler also calls this after a successful fetch, so it has to rebuild the
     * spinners and not assume they are empty.
     */
    public void displayProfile() {
        User user = User.getInstance();

        if (user != null && user.isUserLoggedIn()) {
            userIdText.setText(user.getReferral_code());
            emailText.setText(user.getEmail());
            email2Text.setText(user.getEmail());

            // Only "1" counts as verified; any other value shows not verified.
            if (user.getEmail_verified().equalsIgnoreCase("1")) {
                emailStatusText.setText(R.string.verified);
            } else {
                emailStatusText.setText(R.string.not_verified);
            }

            // An avatar counts as present only if it is non-null, not empty and not the text
            // "null". In that case Glide loads it; otherwise the initials view is shown instead.
            if (user.getAvatar() != null && !user.getAvatar().equalsIgnoreCase("null")
                    && !user.getAvatar().equalsIgnoreCase("")) {
                Glide.with(context).load(user.getAvatar()).into(profileImage);
                profileImage.setVisibility(View.VISIBLE);
                initialsText.setVisibility(View.GONE);
            } else {
                profileImage.setVisibility(View.GONE);
                initialsText.setVisibility(View.VISIBLE);

                // Initials are the first letter of each name. With an empty or missing last name,
                // up to two letters of the first name are used instead. For example, "Ann Lee"
                // gives "AL", "Ann" alone gives "An", and "A" alone gives "A".
                if (User.getInstance().getLastname() != null && User.getInstance().getLastname().length() > 0) {
                    initialsText.setText(User.getInstance().getFirstname().substring(0, 1)
                            + User.getInstance().getLastname().substring(0, 1));
                } else {
                    initialsText.setText(User.getInstance().getFirstname().substring(0, Math.min(2, User.getInstance().getFirstname().length())));
                }

            }

            // The display name joins the two parts with a space. "Ann" and "Lee" give "Ann Lee"; a
            // first name alone gives "Ann"; a last name alone gives " Lee", with a leading space.
            String fullName = "";
            if (user.getFirstname() != null && !user.getFirstname().equalsIgnoreCase("")) {
                firstNameEdit.setText(user.getFirstname());
                fullName = user.getFirstname();
            } else {
                firstNameEdit.setText("");
            }

            if (user.getLastname() != null && !user.getLastname().equalsIgnoreCase("")) {
                lastNameEdit.setText(user.getLastname());
                fullName = fullName + " " + user.getLastname();
            } else {
                lastNameEdit.setText("");
            }

            nameText.setText(fullName);
            phoneText.setText(user.getPhone());

            if (user.getStreet() != null) {
                streetEdit.setText(user.getStreet());
            }

            // The state spinner is selected by finding the stored state text in the states array,
            // so the stored value has to match an entry exactly.
            String[] stateList = getResources().getStringArray(R.array.states_array);
            ArrayAdapter<CharSequence> stateAdapter = ArrayAdapter.createFromResource(context,
                    R.array.states_array, R.layout.item_spinner_label);
            stateAdapter.setDropDownViewResource(R.layout.item_spinner_dropdown);
            // Cleared first, as on cancel, so the adapter's selection event keeps the city list.
            stateSpinnerPrimed = false;
            stateSpinner.setAdapter(stateAdapter);
            stateSpinner.setSelection(Arrays.asList(stateList).indexOf(user.getState()));


            // Reads the position back from the spinner, so the city list always follows whatever
            // state ended up selected.
            int stateIndex = stateSpinner.getSelectedItemPosition();
            int resourceId = CityArrays.getCitiesArrayId(stateIndex);
            String[] citiesArray = getResources().getStringArray(resourceId);

            ArrayAdapter<CharSequence> cityAdapter = ArrayAdapter.createFromResource(context,
                    resourceId, R.layout.item_spinner_label);
            cityAdapter.setDropDownViewResource(R.layout.item_spinner_dropdown);
            citySpinner.setAdapter(cityAdapter);
            citySpinner.setSelection(Arrays.asList(citiesArray).indexOf(user.getCity()));

            versionText.setText("ver. 2.0.2");
        }
    }

    /**
     * Builds a chooser whose main choice is any image content. One explicit capture intent is
     * added for each installed camera activity, each told through EXTRA_OUTPUT to write into
     * photoUri, so a camera result returns no data URI.
     */
    public void startCameraCapture() {
        //call android default camera
        File file = new File(Environment.getExternalStorageDirectory() + File.separator);
        // The file is receipt.png at the external storage root, exposed through this FileProvider
        // authority; each capture overwrites it.
        photoUri = FileProvider.getUriForFile(context, "com.dalnoren.dealioandroidapp.fileprovider", new File(file, "receipt.png"));

        // Camera
        final List<Intent> cameraIntents = new ArrayList<>();
        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final PackageManager packageManager = context.getPackageManager();
        final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        for (ResolveInfo res : listCam) {
            final String packageName = res.activityInfo.packageName;
            final Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            cameraIntents.add(intent);
        }

        // Filesystem.
        final Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
        galleryIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

        // Chooser of filesystem options.
        final Intent chooserIntent = Intent.createChooser(galleryIntent, "Choose Profile Picture");

        // Add the camera options.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));
        // Request code 1 is shared with the gallery-only path; onActivityResult tells the two
        // apart by the returned intent.
        startActivityForResult(chooserIntent, 1);
    }

    /**
     * Same gallery chooser as the camera path, without the extra capture options, used when a
     * permission is missing.
     */
    public void startGalleryPick() {
        // Filesystem.
        final Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
        galleryIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

        // Chooser of filesystem options.
        final Intent chooserIntent = Intent.createChooser(galleryIntent, "Choose Profile Picture");

        startActivityForResult(chooserIntent, 1);
    }

    /**
     * Handles request code 1 only when the result is OK; a cancelled picker leaves the current
     * picture and flags untouched.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                final boolean isCamera;
                // A result without a data URI is treated as a camera capture whose image is
                // already in photoUri. A result with a URI counts as a camera result only if its
                // action is ACTION_IMAGE_CAPTURE.
                if (data == null || data.getData() == null) {
                    isCamera = true;
                } else {
                    final String action = data.getAction();
                    if (action == null) {
                        isCamera = false;
                    } else {
                        isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                    }
                }

                Uri selectedImageUri;
                if (isCamera) {
                    selectedImageUri = photoUri;
                } else {
                    selectedImageUri = data.getData();
                }

                try {
                    // Reads the full image, re-encodes it as JPEG at quality 100, then decodes it
                    // again through decodeSampledBitmap so only a copy of about 150 pixels is kept
                    // for display.
                    pickedBitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), selectedImageUri);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    pickedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    profileImage.setImageBitmap(decodeSampledBitmap(stream.toByteArray(), 150, 150));
                    // The bitmap is read back from the ImageView, so the upload sends the
                    // downsampled copy and not pickedBitmap.
                    avatarBitmap = ((BitmapDrawable) profileImage.getDrawable()).getBitmap();
                    avatarChanged = true;
                    profileImage.setVisibility(View.VISIBLE);
                    initialsText.setVisibility(View.GONE);
                } catch (IOException e) {
                    e.printStackTrace();
                    avatarChanged = false;
                    profileImage.setVisibility(View.GONE);
                    initialsText.setVisibility(View.VISIBLE);

                    if (User.getInstance().getLastname() != null && User.getInstance().getLastname().length() > 0) {
                        initialsText.setText(User.getInstance().getFirstname().substring(0, 1)
                                + User.getInstance().getLastname().substring(0, 1));
                    } else {
                        initialsText.setText(User.getInstance().getFirstname().substring(0, Math.min(2, User.getInstance().getFirstname().length())));
                    }
                }
                // Reached after any OK result for this request, even if decoding failed, so the
                // host treats the screen as being edited.
                if (listener != null) listener.setEditing(true);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host has to implement ProfileListener; its context is kept for every later toast,
        // resource lookup and request.
        if(context instanceof ProfileListener){
            this.context = context;
            listener = (ProfileListener) context;
        }else{
            throw new RuntimeException(context.toString()
                    + " must implement IProfileListener");
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Answers only the request made by requestAppPermissions with code 1. An empty result
        // array, as when the request is interrupted, is ignored and opens no picker.
        if ((requestCode == 1) && (grantResults.length > 0)) {
            int i = 0;
            for (i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    allPermissionsGranted = false;
                    break;
                }
            }
            // The loop only reaches the end when no entry was denied. Any denial breaks early,
            // shows the toast and opens the picker with the gallery alone.
            if (i == grantResults.length) {
                allPermissionsGranted = true;
                pickProfileImage();
            } else {
                Toast.makeText(context.getApplicationContext(), "Permission Denied, Cannot access camera and associated features.", Toast.LENGTH_LONG).show();
                pickProfileImage();
            }
        }
    }

    /**
     * Checks the fields in a fixed order and reports only the first failure: first name, last
     * name, state, city, then street. Only when all of them pass does it get a token and upload.
     */
    public void saveProfile() {
        String firstname = firstNameEdit.getText().toString();
        String lastname = lastNameEdit.getText().toString();
        String street = streetEdit.getText().toString();

        if (TextUtils.isEmpty(firstname)) {
            firstNameEdit.setError("First Name cannot be empty");
        } else if (TextUtils.isEmpty(lastname)) {
            lastNameEdit.setError("Last Name cannot be empty");
        } else if (stateSpinner.getSelectedItemPosition() == 0) {
            Toast.makeText(context, getResources().getString(R.string.state_cannot_be_empty), Toast.LENGTH_LONG).show();
        } else if (citySpinner.getSelectedItemPosition() == 0) {
            Toast.makeText(context, getResources().getString(R.string.city_cannot_be_empty), Toast.LENGTH_LONG).show();
        } else if (TextUtils.isEmpty(street)) {
            streetEdit.setError(getResources().getString(R.string.street_cannot_be_empty));
        } else {
            TokenManager.getInstance(context.getApplicationContext()).getToken(new TokenManager.TokenCallback() {
                @Override
                public void onSuccess(TokenData tokenData) {
                    uploadProfile(tokenData.getAccessToken());
                }

                // A token failure ends the save here with no message, and no progress indicator
                // has been shown yet.
                @Override
                public void onFailure(String error) {
                }
            });
        }
    }

    /**
     * Locks every editable field and sets both toggle labels to edit. nameEditing and
     * addressEditing are not changed here.
     */
    public void disableFields() {
        firstNameEdit.setEnabled(false);
        lastNameEdit.setEnabled(false);
        streetEdit.setEnabled(false);
        stateSpinner.setEnabled(false);
        citySpinner.setEnabled(false);

        informationEditText.setText(R.string.edit);
        addressEditText.setText(R.string.edit);
    }

    /**
     * Asks only while allPermissionsGranted is false, with request code 1 so that
     * onRequestPermissionsResult picks up the answer. The context parameter is not used.
     */
    public void requestAppPermissions(String[] pendingPermissions, final Context context, Activity activity){
        if (!allPermissionsGranted) {
            ActivityCompat.requestPermissions(activity, pendingPermissions, 1);
        }
    }

    /**
     * Decodes twice. The first pass reads only the dimensions, the second decodes at the reduction
     * calculateInSampleSize picks. This keeps a large photo from being decoded at full size.
     */
    public Bitmap decodeSampledBitmap(byte[] bytes, int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    /**
     * Divides the shorter side by the matching requested size and rounds. Example: 4000x3000 with
     * 150x150 gives round(3000/150) = 20, so about 200x150. If neither side exceeds its request,
     * the value stays 1.
     */
    public int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            if (width > height) {
                // The test for width > height picks the shorter side. When a small shorter side
                // rounds to 0, as 60x400 gives round(60/150) = 0, BitmapFactory treats the 0 like
                // 1 and does not reduce the image.
                inSampleSize = Math.round((float) height / (float) reqHeight);
            } else {
                inSampleSize = Math.round((float) width / (float) reqWidth);
            }
        }

        return inSampleSize;
    }

    /**
     * Built with the looper of the thread that creates the fragment, so network callbacks reach
     * the UI by sending messages here. Codes: 0 upload succeeded, 1 upload failed, 2 profile
     * fetched, 3 fetch or token failed.
     */
    public Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {
                // After a successful upload, it gets a fresh token and re-fetches the profile. The
                // progress indicator stays up until code 2 or 3 arrives.
                case 0:
                    final String userId = User.getInstance().getId();
                    TokenManager.getInstance(context.getApplicationContext()).getToken(new TokenManager.TokenCallback() {
                        @Override
                        public void onSuccess(TokenData tokenData) {
                            // Users whose register type is not "custom" are fetched by their id.
                            // Custom users get an empty id, so fetchProfile adds no uid parameter.
                            if (!User.getInstance().getRegister_type().equalsIgnoreCase("custom")) {
                                fetchProfile(tokenData.getAccessToken(), userId);
                            } else {
                                fetchProfile(tokenData.getAccessToken(), "");
                            }
                        }

                        @Override
                        public void onFailure(String error) {
                            messageHandler.sendEmptyMessage(3);
                        }
                    });
                    break;

                // A message carries the server's description only when uploadProfile could parse
                // both "error" and "error_description". Empty messages from send failures or build
                // errors get the generic text.
                case 1:
                    if (listener != null) {
                        listener.hideProgress2();
                    }

                    Bundle bundle = msg.getData();
                    if (bundle != null && bundle.containsKey("error")) {
                        String error_desc = bundle.getString("description");
                        Toast.makeText(context, error_desc, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(context, "Cannot perform this action at this point in time. Please try again later.", Toast.LENGTH_LONG).show();
                    }
                    break;

                // The fetched JSON replaces the singleton's data, is serialised with Gson and
                // saved through TokenManager, and then the screen is redrawn. If parsing or saving
                // throws, the user sees the generic error instead of the success toast.
                case 2:

                    if (listener != null) {
                        listener.hideProgress2();
                    }

                    Bundle success_data = msg.getData();
                    if (success_data != null) {
                        String responseBody = success_data.getString("response");
                        try {
                            JSONObject jsonObject = new JSONObject(responseBody);
                            User userNew = User.getInstance();
                            userNew.setUser(jsonObject.toString());

                            Gson gson = new Gson();
                            String userJson = gson.toJson(userNew);

                            TokenManager.getInstance(context.getApplicationContext()).saveUser(userJson);

                            Toast.makeText(context, "Profile Updated", Toast.LENGTH_LONG).show();
                            displayProfile();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(context, "Cannot perform this action at this point in time. Please try again later.", Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // Ends the progress indicator and shows the generic failure text; used for fetch
                // failures and for token failures before a fetch.
                case 3:
                    if (listener != null) {
                        listener.hideProgress2();
                    }

                    Toast.makeText(context, "Cannot perform this action at this point in time. Please try again later.", Toast.LENGTH_LONG).show();
                    break;
            }
            return true;
        }
    });

    /**
     * Reads the form values again at send time, not from saveProfile's checks. Email, phone and
     * register type come from the User singleton. Any exception while building the body, writing
     * the file or signing sends code 1.
     */
    private void uploadProfile(String access_token) {
        //Show user feedback it network activity
        if (listener != null) {
            listener.showProgress();
        }

        String firstname = firstNameEdit.getText().toString();
        String lastname = lastNameEdit.getText().toString();

        // Sends the visible text of the selected spinner entries, not their positions.
        String state = stateSpinner.getSelectedItem().toString();
        String city = citySpinner.getSelectedItem().toString();

        String street = streetEdit.getText().toString();
        String email = User.getInstance().getEmail();
        String phone_number = User.getInstance().getPhone();
        String active = "1";
        String register_type = User.getInstance().getRegister_type();
        String app_version = String.valueOf(18);
        String ip_address = PreferenceManager.getDefaultSharedPreferences(context).getString("ip_address", "");

        RequestBody params;

        Bundle bundle = new Bundle();
        long startTime = System.currentTimeMillis();

        try {
            // When a new picture was chosen, it is compressed and written to avatar.jpg in the
            // cache directory, replacing that file's contents. It is sent as the "avatar" part;
            // the other form fields are the same in both branches.
            if (avatarChanged) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                avatarBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                byte[] byteArray = stream.toByteArray();

                //create a file to write bitmap data
                File f = new File(context.getCacheDir(), "avatar.jpg");
                f.createNewFile();

                //write the bytes in file
                FileOutputStream fos = new FileOutputStream(f);
                fos.write(byteArray);
                fos.flush();
                fos.close();

                params = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("access_token", access_token)
                        .addFormDataPart("avatar", "avatar.jpg",
                                RequestBody.create(MediaType.parse("image/*"), f))
                        .addFormDataPart("firstname", firstname)
                        .addFormDataPart("lastname", lastname)
                        .addFormDataPart("state", state)
                        .addFormDataPart("city", city)
                        .addFormDataPart("street", street)
                        .addFormDataPart("active", active)
                        .addFormDataPart("register_type", register_type)
                        .addFormDataPart("app_version", app_version)
                        .addFormDataPart("ip_address", ip_address)
                        .addFormDataPart("email", email)
                        .addFormDataPart("phone_number", phone_number)
                        .build();

            } else {
                params = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("access_token", access_token)
                        .addFormDataPart("firstname", firstname)
                        .addFormDataPart("lastname", lastname)
                        .addFormDataPart("state", state)
                        .addFormDataPart("city", city)
                        .addFormDataPart("street", street)
                        .addFormDataPart("active", active)
                        .addFormDataPart("register_type", register_type)
                        .addFormDataPart("app_version", app_version)
                        .addFormDataPart("ip_address", ip_address)
                        .addFormDataPart("email", email)
                        .addFormDataPart("phone_number", phone_number)
                        .build();
            }

            // The user's id is placed into the path and followed by "/?app=1".
            String url = AuthManager.URL_UPDATE_USER + User.getInstance().getId() + "/?app=1";
            bundle.putString("url", url);

            OkHttpClient client = ApiUtils.createHttpClient();

            // The api_signature header carries JSON with a "signature" field. That field holds the
            // AesCrypto encryption of email, a UTC timestamp, the IP address and the phone number.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("email", User.getInstance().getEmail());
            jsonObject.put("dt", ApiUtils.getUtcTimestamp());
            jsonObject.put("ip_address", ip_address);
            jsonObject.put("phone_number", User.getInstance().getPhone());

            AesCrypto payload = AesCrypto.encrypt(jsonObject.toString());
            JSONObject payloadJson = new JSONObject();
            payloadJson.put("signature", payload.getPayload());

            Request request = new Request.Builder()
                    .addHeader("Content-Type", "application/json")
                    .addHeader("api_signature", payloadJson.toString())
                    .addHeader("User-Agent", "Android")
                    .url(url)
                    .post(params)
                    .build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    messageHandler.sendEmptyMessage(1);
                    bundle.putString("status", "failed");
                    bundle.putString("response", e.getLocalizedMessage());
                    bundle.putString("time_taken", ApiUtils.getElapsedTime(startTime));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is read once, before the status is checked, because the error
                    // branch needs it for parsing.
                    String responseBody = response.body().string();

                    if (response.isSuccessful()) {
                        messageHandler.sendEmptyMessage(0);
                    } else {
                        Bundle errorBundle = new Bundle();
                        // Both keys have to exist. If either getString throws, errorBundle stays
                        // empty and code 1 shows the generic text.
                        try {
                            JSONObject jsonObject = new JSONObject(responseBody);
                            String error = jsonObject.getString("error");
                            String error_desc = jsonObject.getString("error_description");
                            errorBundle.putString("error", error);
                            errorBundle.putString("description", error_desc);
                            bundle.putString("response", error_desc);
                        } catch (Exception e) {
                            e.printStackTrace();
                            bundle.putString("response", responseBody);
                        }

                        Message msg = new Message();
                        msg.setData(errorBundle);
                        msg.what = 1;
                        messageHandler.sendMessage(msg);

                        bundle.putString("status", "failed");
                        bundle.putString("time_taken", ApiUtils.getElapsedTime(startTime));
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            messageHandler.sendEmptyMessage(1);
            bundle.putString("status", "failed");
            bundle.putString("response", "json_construction_error");
            bundle.putString("time_taken", ApiUtils.getElapsedTime(startTime));
        }
    }

    /**
     * Fetches the current profile with a GET. The token, email and app flag go into the query,
     * each value URI-encoded. A successful body goes to messageHandler as code 2 under "response";
     * any other outcome sends code 3.
     */
    private void fetchProfile(String access_token, String id) {
        String url;

        url = DealIOApp.getBaseUrl() + "api/profile/?access_token=" + Uri.encode(access_token) +
                "&email=" + Uri.encode(User.getInstance().getEmail()) + "&app=1";
        // A uid is added only for a non-empty id. For example, id "42" adds "&uid=42", while ""
        // leaves the URL without it.
        if (!id.equalsIgnoreCase("")) {
            url = url + "&uid=" + Uri.encode(id);
        }

        final Bundle bundle = new Bundle();
        bundle.putString("url", url);

        final long startTime = System.currentTimeMillis();

        OkHttpClient client = ApiUtils.createHttpClient();

        Request request = new Request.Builder()
                .addHeader("Content-Type", "application/json")
                .addHeader("api_signature", AppUtils.buildSignedRequest(context.getApplicationContext()))
                .url(url)
                .get()
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                messageHandler.sendEmptyMessage(3);
                bundle.putString("status", "failed");
                bundle.putString("response", e.getLocalizedMessage());
                bundle.putString("time_taken", ApiUtils.getElapsedTime(startTime));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseBody = response.body().string();
                if (response.isSuccessful()) {
                    // A new bundle is created here so the code 2 message carries only the response
                    // body.
                    Bundle bundle = new Bundle();
                    bundle.putString("response", responseBody);

                    Message msg = new Message();
                    msg.setData(bundle);
                    msg.what = 2;
                    messageHandler.sendMessage(msg);
                } else {
                    messageHandler.sendEmptyMessage(3);
                    try {
                        JSONObject jsonObject = new JSONObject(responseBody);
                        String error_desc = jsonObject.getString("error_description");
                        bundle.putString("response", error_desc);
                    } catch (Exception e) {
                        e.printStackTrace();
                        bundle.putString("response", responseBody);
                    }

                    bundle.putString("status", "failed");
                    bundle.putString("time_taken", ApiUtils.getElapsedTime(startTime));
                }
            }
        });
    }

}
