/*
 * Loads a deal and shows on a map the nearby places where that deal's vendor can be found. The
 * deal comes either as JSON in the starting intent or from a server request that handler message 6
 * parses into a Deal. Once location permission is granted, connectGoogleApi builds the client and
 * setupLocationUpdates starts location fixes. The first fix posts message 1, which stops updates
 * and asks for the map. onMapReady then centres the map on lastLocation, and setupMap runs
 * searchPlaces, whose response handler message 4 turns into markers. Network callbacks never touch
 * views themselves; they post numbered messages to handler, which does all the UI work.
 */
package com.dalnoren.dealioandroidapp;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.dalnoren.dealioandroidapp.api.ApiUtils;
import com.dalnoren.dealioandroidapp.api.AppUtils;
import com.dalnoren.dealioandroidapp.api.Deal;
import com.dalnoren.dealioandroidapp.api.NearbyPlace;
import com.dalnoren.dealioandroidapp.auth.TokenData;
import com.dalnoren.dealioandroidapp.auth.TokenManager;
import com.dalnoren.dealioandroidapp.profile.User;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Built once by connectGoogleApi and disconnected in onStop; while it is non-null,
     * connectGoogleApi will not build another one, and onResume connects it again until the
     * first location fix.
     */
    private GoogleApiClient apiClient;
    /**
     * Created in setupLocationUpdates before the client connects, because onConnected passes this
     * request and locationCallback straight to requestLocationUpdates.
     */
    private LocationRequest locationRequest;
    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;

    /**
     * Stays null until onMapReady. Message 4 adds markers to it, which works because searchPlaces
     * is only started from setupMap, after the map is stored.
     */
    private GoogleMap map;

    Toolbar toolbar;
    CardView progressCard;
    Button nextButton;

    boolean permissionGranted;
    String dealId;
    /**
     * Written by the location callback and by the last-location lookup in message 3. setupMap and
     * searchPlaces read its latitude and longitude.
     */
    private Location lastLocation = null;



    /**
     * Set either from the intent's campaign JSON in onCreate or by message 6; searchPlaces uses
     * its vendor as the search text.
     */
    Deal campaign = null;
    /**
     * Holds the places parsed from the latest search response; message 4 clears it before each
     * parse.
     */
    List<NearbyPlace> nearbyPlaces = new ArrayList<>();

    /**
     * An empty string means no campaign is loaded, and the next button then opens nothing.
     */
    String campaignJson = "";

    /**
     * Message codes: 1 location found, load the map; 2 permission toast; 3 retry with the last
     * known location; 4 places response; 5 places failure; 6 campaign response; 7 campaign
     * failure. Returning true marks every message as handled.
     */
    public Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what){
                case 1:
                    if (fusedLocationClient != null) {
                        // Stops updates so that only the first fix loads the map. Otherwise each
                        // one-second update would post message 1 again and repeat getMapAsync and
                        // the search.
                        fusedLocationClient.removeLocationUpdates(locationCallback);
                    }
                    // Looks up the map fragment by its layout id; if it is missing, the user only
                    // gets a toast.
                    SupportMapFragment mapFrag = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
                    if(mapFrag!=null){
                        mapFrag.getMapAsync(MapsActivity.this);
                    }
                    else{
                        Toast.makeText(MapsActivity.this, "Cannot load Map, Please try again after sometime.", Toast.LENGTH_LONG).show();
                    }
                    break;
                case 2:
                    Toast.makeText(MapsActivity.this, "Cannot load Map, Please grant Location Permission to the app in your settings.", Toast.LENGTH_LONG).show();
                    break;

                case 3:
                    // Asks for the last known location. A null result posts message 3 again, so
                    // the lookup repeats until a location exists. Without permission, nothing
                    // happens.
                    if(hasPermission(Manifest.permission.ACCESS_FINE_LOCATION, getApplicationContext(), MapsActivity.this)){
                        if(fusedLocationClient!=null){
                            fusedLocationClient.getLastLocation()
                                    .addOnSuccessListener(MapsActivity.this, new OnSuccessListener<Location>() {
                                        @Override
                                        public void onSuccess(Location location) {
                                            // Got last known location. In some rare situations this can be null.
                                            if (location != null) {
                                                lastLocation = location;
                                                handler.sendEmptyMessage(1);
                                            }
                                            else {
                                                handler.sendEmptyMessage(3);
                                            }
                                        }
                                    });
                        }
                    }
                    break;

                case 4:
                    hideProgress();
                    // The body that searchPlaces stored under the key "response".
                    String response = message.getData().getString("response");
                    try{
                        // Cleared first so the list holds only this response's places.
                        nearbyPlaces.clear();
                        JSONObject results = new JSONObject(response);
                        // Markers are drawn only when status equals "OK", ignoring case. Any
                        // missing field in any place throws, and the catch below then skips all
                        // markers, because markers are added only after the whole parse finishes.
                        if( results.length() > 0 ){
                            if(results.getString("status").equalsIgnoreCase("OK")){

                                JSONArray places = results.getJSONArray("results");
                                if(places.length() > 0){
                                    for(int i=0; i<places.length(); i++){
                                        JSONObject place = places.getJSONObject(i);
                                        String placeName = place.getString("name");
                                        String placeAddress = place.getString("formatted_address");
                                        String placeIcon = place.getString("icon");
                                        JSONObject placeLocation = place.getJSONObject("geometry").getJSONObject("location");
                                        double lat = placeLocation.getDouble("lat");
                                        double lon = placeLocation.getDouble("lng");

                                        NearbyPlace nearbyPlace = new NearbyPlace(placeName, placeAddress, lat, lon, placeIcon);

                                        nearbyPlaces.add(nearbyPlace);
                                    }
                                }

                            }

                            // For example, with three results, all three get a marker titled with
                            // the place name, and the camera moves to the first one only.
                            if(nearbyPlaces.size() > 0){
                                for(int i=0; i<nearbyPlaces.size(); i++){
                                    NearbyPlace place = nearbyPlaces.get(i);

                                    LatLng latLng = new LatLng(place.latitude, place.longitude);
                                    map.addMarker(new MarkerOptions().position(latLng).title(place.name));

                                    if(i == 0){
                                        map.moveCamera(CameraUpdateFactory.newLatLng(latLng));
                                        // Zoom level 15 is the same level setupMap uses for the
                                        // user's own position.
                                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
                                    }

                                }
                            }
                        }
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                    break;

                case 5:
                    hideProgress();
                    Toast.makeText(MapsActivity.this, "Unable to connect to Google Servers. Please try again later.", Toast.LENGTH_LONG).show();
                    break;

                case 6:
                    hideProgress();
                    String response1 = message.getData().getString("response");
                    try{
                        // The campaign response must be a JSON array, and only its first element
                        // is read.
                        JSONArray campaigns = new JSONArray(response1);
                        if(campaigns.length() > 0){
                            JSONObject actionJson = campaigns.getJSONObject(0);
                            // Check if 'campaing_actions' field inside root JSON is an object. If yes proceed with cam creation else show error message
                            if(actionJson.get("campaing_actions") instanceof JSONObject){
                                // The Deal's first constructor argument is taken from the
                                // element's "id" field.
                                String campaign_id = actionJson.getString("id");
                                // Deal id and name come from the first entry of the deal_id
                                // array.
                                JSONObject deal_id_obj = actionJson.getJSONArray("deal_id").getJSONObject(0);
                                String deal_id = deal_id_obj.getString("id");
                                String deal_name = deal_id_obj.getString("name");
                                String name1 = actionJson.getString("name1");
                                String potraite = actionJson.getString("english_potrait");
                                String landscape = actionJson.getString("english_ls");
                                String description1 = actionJson.getString("description1");
                                String name2 = actionJson.getString("name2");
                                String start_date = actionJson.getString("start_date");
                                String end_date = actionJson.getString("end_date");
                                String potraite1 = actionJson.getString("bahasa_potrait");
                                String landscape1 = actionJson.getString("bahasa_ls");
                                String description2 = actionJson.getString("description2");
                                String vendor = actionJson.getString("vendor");
                                // redemption_image is the only optional field and defaults to an
                                // empty string. Any other missing field throws and ends in the
                                // toast in the catch below.
                                String redemption_image = "";
                                if(actionJson.has("redemption_image")){
                                    redemption_image = actionJson.getString("redemption_image");
                                }
                                JSONObject campaing_action = actionJson.getJSONObject("campaing_actions");

                                String action_completion_url = campaing_action.getString("action_completion_url");
                                boolean action_completion_status = campaing_action.getBoolean("action_completion_status");
                                boolean initial_action = campaing_action.getBoolean("initial_action");
                                String likes = campaing_action.getString("likes");
                                String shares = campaing_action.getString("shares");
                                String is_like = campaing_action.getString("is_like");
                                String is_share = campaing_action.getString("is_share");
                                // Action details come from the object stored under the key "0"
                                // inside campaing_actions.
                                JSONObject zeroth = campaing_action.getJSONObject("0");
                                String days = zeroth.getString("days");
                                String action_id = zeroth.getString("action");
                                String action_name = zeroth.getString("action_name");
                                String action_url = zeroth.getString("action_link");

                                // The audience id is read from the first audience entry's first
                                // audience_id element.
                                JSONArray targetAudiceArray = actionJson.getJSONArray("campaing_audience");
                                JSONObject zeroTargetAudienceObj = targetAudiceArray.getJSONObject(0);
                                JSONArray targetAudienceIdJsonArray = zeroTargetAudienceObj.getJSONArray("audience_id");
                                JSONObject targetAudienceIdObj = targetAudienceIdJsonArray.getJSONObject(0);
                                String audience_id = targetAudienceIdObj.getString("id");


                                campaign = new Deal(campaign_id, name1, potraite, landscape, description1, name2, potraite1, landscape1, description2, vendor, action_id, action_name, action_url, action_completion_url, action_completion_status, initial_action, likes, shares, deal_id, deal_name, is_like, is_share, redemption_image, days, audience_id, start_date, end_date);
                                Gson gson = new Gson();
                                // Serialised in the same form onCreate deserialises and the next
                                // button passes to UploadActivity.
                                campaignJson = gson.toJson(campaign);

                                // Now find location
                                if(hasPermission(Manifest.permission.ACCESS_FINE_LOCATION, getApplicationContext(), MapsActivity.this)){
                                    permissionGranted = true;
                                    connectGoogleApi();
                                }
                                else{
                                    // Request code 1 is the one onRequestPermissionsResult
                                    // handles; on a grant it calls connectGoogleApi.
                                    requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, 1, getApplicationContext(), MapsActivity.this);
                                }

                            }
                            else {
                                Toast.makeText(MapsActivity.this, "Unable to retrieve deals at the moment. Please try again after sometime.", Toast.LENGTH_SHORT).show();
                            }

                        }
                        else {
                            // An empty array gets the same toast as a campaing_actions value that
                            // is not an object.
                            Toast.makeText(MapsActivity.this, "Unable to retrieve deals at the moment. Please try again after sometime.", Toast.LENGTH_SHORT).show();
                        }
                    }
                    catch (Exception e){
                        e.printStackTrace();
                        Toast.makeText(MapsActivity.this, "Unable to retrieve deals at the moment. Please try again after sometime.", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 7:
                    hideProgress();
                    Toast.makeText(MapsActivity.this, "Unable to contact server. Please try again after sometime.", Toast.LENGTH_LONG).show();
                    break;
            }
            return true;
        }
    });

    /**
     * Builds a text search request for the vendor name, biased to lastLocation with a 50000 m
     * radius and region id. On success the body goes to message 4, and any failure posts message
     * 5.
     */
    private void searchPlaces() {
        // Builds the message by appending "s" to the trimmed vendor, so a vendor " Bakery " shows
        // as "Bakerys".
        showProgress(getResources().getString(R.string.please_wait), getResources().getString(R.string.finding) +" "+ campaign.vendor.trim()+"s "+ getResources().getString(R.string.near_you) +"...");

        String url = DealIOApp.getPlacesUrl() +
                "key=YOUR_PLACES_API_KEY" +
                "&sensor=false" +
                "&region=id" +
                "&radius=50000" +
                "&query="+Uri.encode(campaign.vendor.trim())+
                "&fields=name,geometry";

        url = url + "&location="+lastLocation.getLatitude()+","+lastLocation.getLongitude();
        // The vendor is already encoded above, so a vendor "Coffee Shop" is sent as
        // "Coffee%20Shop"; this replaces only spaces left elsewhere in the url.
        url = url.replace(" ", "+");

        // Collects the url, failure status, response text and elapsed time for each failure path.
        final Bundle logBundle = new Bundle();
        logBundle.putString("url", url);
        final long startTime = System.currentTimeMillis();

        try{
            OkHttpClient client = ApiUtils.createHttpClient();
            Request.Builder builder = new Request.Builder();
            builder.url(url);
            builder.get();
            Request request = builder.build();
            // Both callback methods report only through handler messages, so all view changes
            // happen in handleMessage.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(5);
                    logBundle.putString("status","failed");
                    logBundle.putString("response", e.getLocalizedMessage());
                    logBundle.putString("time_taken", ApiUtils.getElapsedTime(startTime));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is read into a string before the status is checked, so the else
                    // branch can still parse an error description from it.
                    String _apiResponse = response.body().string();

                    if (response.isSuccessful()) {
                        Bundle bundle = new Bundle();
                        bundle.putString("response", _apiResponse);
                        Message message = new Message();
                        message.setData(bundle);
                        message.what = 4;
                        handler.sendMessage(message);

                    } else {
                        // Failures post message 5 first. Error JSON without error_description
                        // falls back to recording the raw body.
                        handler.sendEmptyMessage(5);
                        try{
                            JSONObject json = new JSONObject(_apiResponse);
                            String errorDescription = json.getString("error_description");
                            logBundle.putString("status","failed");
                            logBundle.putString("response", errorDescription);
                            logBundle.putString("time_taken", ApiUtils.getElapsedTime(startTime));
                        }
                        catch (Exception e){
                            e.printStackTrace();
                            logBundle.putString("status","failed");
                            logBundle.putString("response", _apiResponse);
                            logBundle.putString("time_taken", ApiUtils.getElapsedTime(startTime));
                        }
                    }
                }

            });
        }
        catch (Exception e){
            // An exception while building or sending the request is reported the same way as a
            // network failure.
            e.printStackTrace();
            handler.sendEmptyMessage(5);
            logBundle.putString("status","failed");
            logBundle.putString("response", "json_construction_error");
            logBundle.putString("time_taken", ApiUtils.getElapsedTime(startTime));
        }
    }

    /**
     * Clears the FLAG_NOT_TOUCHABLE that showProgress sets. Each of messages 4 to 7 calls this, so
     * the screen takes touches again whatever the result.
     */
    private void hideProgress(){
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressCard.setVisibility(View.GONE);

    }

    /**
     * Runs after apiClient.connect in setupLocationUpdates. Permission is checked again before
     * starting updates, and any exception is only printed.
     */
    @Override
    public void onConnected(Bundle bundle) {
        try{
            if(hasPermission(Manifest.permission.ACCESS_FINE_LOCATION, getApplicationContext(), MapsActivity.this)){
                fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, null );
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    /**
     * Decides from the "from" extra whether to use a deal passed in the intent or fetch one from
     * the server. With no extras at all, nothing loads.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, MapsActivity.class.getSimpleName());
        // Logs a screen view for this activity's class name.
        mFirebaseAnalytics.logEvent("android_screen_view", bundle);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        progressCard = findViewById(R.id.cardView_progress);
        progressCard.setVisibility(View.GONE);

        nextButton = findViewById(R.id.button_next_deal);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // With a campaign loaded, this opens UploadActivity with the deal id and campaign
                // JSON; REORDER_TO_FRONT brings an existing instance forward. This activity
                // finishes either way.
                if (!campaignJson.equalsIgnoreCase("") ){
                    MapsActivity.this.startActivity(new Intent(MapsActivity.this, UploadActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).putExtra("deal_id", dealId).putExtra("campaign", campaignJson));
                }
                finish();

            }
        });

        // Created before the branches below so that messages 3 and 1 and onConnected can use it.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        Bundle extras = getIntent().getExtras();
        if(extras != null){
            String from = extras.getString("from");
            // A null "from" or "home" takes the server path below; any other value uses the deal
            // passed in the intent.
            if(from != null && !from.equalsIgnoreCase("home")){
                nextButton.setVisibility(View.VISIBLE);
                dealId = extras.getString("deal_id");
                campaignJson = extras.getString("campaign");
                Gson gson = new Gson();
                campaign = gson.fromJson(campaignJson, Deal.class);

                nextButton.setText(getResources().getString(R.string.upload_receipt));
                // The upload button shows only when the deal allows uploads and the screen was not
                // opened from "barcode".
                if(campaign.uploadEnabled && !from.equalsIgnoreCase("barcode")){
                    nextButton.setVisibility(View.VISIBLE);
                }
                else{
                    nextButton.setVisibility(View.GONE);
                }

                if(hasPermission(Manifest.permission.ACCESS_FINE_LOCATION, getApplicationContext(), MapsActivity.this)){
                    connectGoogleApi();
                }
                else{
                    requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, 1, getApplicationContext(), MapsActivity.this);
                }
            }
            else{
                nextButton.setVisibility(View.GONE);
                // Fetches a token, then uses it to request the campaign. The campaign arrives as
                // message 6, which then starts the location flow.
                TokenManager tokenManager = TokenManager.getInstance(getApplicationContext());
                tokenManager.getToken(new TokenManager.TokenCallback() {
                    @Override
                    public void onSuccess(TokenData _tokenData) {
                        fetchCampaign(_tokenData.getAccessToken());
                    }

                    @Override
                    public void onFailure(String error) {

                    }
                });
            }
        }


    }



    /**
     * Stores the map before setupMap, because setupMap and the later search result both draw on
     * it.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        showProgress(getResources().getString(R.string.please_wait), "Initializing Maps...");
        setupMap();
    }

    /**
     * The home item finishes the activity; the item is still passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    connectGoogleApi();
                }
                else {
                    Toast.makeText(getApplicationContext(), "Permission Denied, You cannot access location data.", Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(apiClient!=null && lastLocation==null){
            apiClient.connect();
        }
    }

    /**
     * Each object is checked for null because neither exists if location permission was never
     * granted.
     */
    @Override
    protected void onStop(){
        if(fusedLocationClient!=null && locationCallback!=null){
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
        if(apiClient!=null){
            apiClient.disconnect();
        }
        super.onStop();
    }

    /**
     * The interval is (long) 1.0f = 1, times 1000, so 1000 ms. With a smallest displacement of 0,
     * every fix is delivered regardless of movement. The callback must exist before
     * apiClient.connect, because onConnected registers it.
     */
    protected void setupLocationUpdates() {
        // initialize location request object
        locationRequest = new LocationRequest();
        locationRequest.setInterval((long) Float.parseFloat("1") * 1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setSmallestDisplacement(Float.parseFloat("0"));
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // A null result falls back to the last-known-location lookup in message 3.
                if(locationResult == null){
                    handler.sendEmptyMessage(3);
                    return;
                }
                // When a batch holds several fixes, the last one is kept.
                for (Location location : locationResult.getLocations()) {
                    lastLocation = location;
                }

                handler.sendEmptyMessage(1);
            }
        };

        // start connection to google api
        apiClient.connect();
    }

    /**
     * Turns on the my-location layer, centres the camera on lastLocation at zoom 15, enables the
     * map controls, then starts the vendor search.
     */
    public void setupMap() {
        try {
            map.setMyLocationEnabled(true);

            LatLng current = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
            map.moveCamera(CameraUpdateFactory.newLatLng(current));
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(current, 15));

        }

        catch (SecurityException e) {
            // A missing location permission makes the my-location layer throw; catching it lets
            // the controls setup and the search still run.
            e.printStackTrace();
        }

        map.getUiSettings().setAllGesturesEnabled(true);
        map.getUiSettings().setCompassEnabled(true);
        map.getUiSettings().setIndoorLevelPickerEnabled(true);
        map.getUiSettings().setMapToolbarEnabled(true);
        map.getUiSettings().setMyLocationButtonEnabled(true);
        map.getUiSettings().setRotateGesturesEnabled(true);
        map.getUiSettings().setScrollGesturesEnabled(true);
        map.getUiSettings().setTiltGesturesEnabled(true);
        map.getUiSettings().setZoomControlsEnabled(true);
        map.getUiSettings().setZoomGesturesEnabled(true);

        searchPlaces();
    }

    /**
     * The null check makes repeated calls harmless. This is reached from onCreate, message 6 and
     * the permission result.
     */
    protected void connectGoogleApi() {
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();

            // set up location updates and connect
            setupLocationUpdates();
        }
    }

    /**
     * ==========================================================================
     * Permission management
     * ==========================================================================
     */

    public static void requestPermission(String permission, int requestCode, Context context, Activity activity){
        // When a rationale should be shown, only a toast appears and no request dialog opens, so
        // onRequestPermissionsResult is not called.
        if(ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)){
            Toast.makeText(context, "GPS permission allows us to access location data. Please allow in App Settings for additional functionality.", Toast.LENGTH_LONG).show();
        }
        else{
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
    }

    /**
     * Returns true only when the status equals PERMISSION_GRANTED.
     */
    public static boolean hasPermission(String permission, Context context, Activity activity){
        int permissionStatus = androidx.core.content.ContextCompat.checkSelfPermission(context, permission);
        if(permissionStatus == PackageManager.PERMISSION_GRANTED ){
            return true;
        }

        return false;
    }

    /**
     * FLAG_NOT_TOUCHABLE blocks input to the window while the card is visible; hideProgress
     * removes it.
     */
    private void showProgress(String _title, String _message){
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressCard.setVisibility(View.VISIBLE);
        TextView title = progressCard.findViewById(R.id.textView_title);
        TextView message = progressCard.findViewById(R.id.textView_message);
        title.setText(_title);
        message.setText(_message);
    }

    /**
     * Requests the campaign with the access token plus the user's referral code and email, signed
     * by the api_signature header. Success posts the body as message 6, and any failure posts
     * message 7.
     */
    private void fetchCampaign(String accessToken){
        String url = DealIOApp.getBaseUrl() + "api/campaign/?access_token=" + accessToken +"&form_action=api&did=1&referral_code="+ Uri.encode(User.getInstance().getReferral_code()) +"&email="+Uri.encode(User.getInstance().getEmail())+"&app=1";

        final Bundle logBundle = new Bundle();
        logBundle.putString("url", url);
        final long startTime = System.currentTimeMillis();

        try{
            OkHttpClient client = ApiUtils.createHttpClient();
            Request.Builder builder = new Request.Builder();
            builder.addHeader("Content-Type", "application/json");
            builder.addHeader("api_signature", AppUtils.buildSignedRequest(getApplicationContext()));

            builder.url(url);
            builder.get();

            Request request = builder.build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(7);
                    logBundle.putString("status","failed");
                    logBundle.putString("response", e.getLocalizedMessage());
                    logBundle.putString("time_taken", ApiUtils.getElapsedTime(startTime));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String _apiResponse = response.body().string();

                    if (response.isSuccessful()) {
                        Bundle bundle = new Bundle();
                        bundle.putString("response", _apiResponse);
                        Message message = new Message();
                        message.setData(bundle);
                        message.what = 6;
                        handler.sendMessage(message);

                    } else {
                        // Message 7 is posted before the error body is parsed, so the toast
                        // appears even if that parse fails.
                        handler.sendEmptyMessage(7);
                        try{
                            JSONObject json = new JSONObject(_apiResponse);
                            String errorDescription = json.getString("error_description");
                            logBundle.putString("status","failed");
                            logBundle.putString("response", errorDescription);
                            logBundle.putString("time_taken", ApiUtils.getElapsedTime(startTime));
                        }
                        catch (Exception e){
                            e.printStackTrace();
                            logBundle.putString("status","failed");
                            logBundle.putString("response", _apiResponse);
                            logBundle.putString("time_taken", ApiUtils.getElapsedTime(startTime));
                        }
                    }
                }

            });
        }
        catch (Exception e){
            e.printStackTrace();
            // An exception while building or sending the request is reported like a network
            // failure.
            handler.sendEmptyMessage(7);
            logBundle.putString("status","failed");
            logBundle.putString("response", "json_construction_error");
            logBundle.putString("time_taken", ApiUtils.getElapsedTime(startTime));
        }
    }
}
