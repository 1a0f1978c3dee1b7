/*
 * Shows two lists, horoscope images and event cards, each filled from a JSON list fetched
 * asynchronously with OkHttp, and lets the user add an event to the device calendar. onCreate
 * shows shimmer placeholders and starts both requests. The network callbacks never touch views;
 * they post a Message to the handler, whose what code (0 and 1 for loaded horoscopes and events, 2
 * and 3 for their failures) decides which section is filled or hidden. The inner adapters read the
 * activity's horoscopes and events lists directly, so those lists are the shared state. Tapping an
 * event's add-to-calendar view stores the event in selectedEvent and checks or requests both
 * calendar permissions. Once both are held, the event is inserted into a calendar and, for a
 * logged-in user, the visit is reported with a fresh access token.
 */
package com.dalnoren.dealioandroidapp;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CalendarContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.LinearSnapHelper;

import com.bumptech.glide.Glide;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.gson.Gson;
import com.dalnoren.dealioandroidapp.api.AppUtils;
import com.dalnoren.dealioandroidapp.api.ApiUtils;
import com.dalnoren.dealioandroidapp.api.CampaignSummary;
import com.dalnoren.dealioandroidapp.api.Event;
import com.dalnoren.dealioandroidapp.auth.TokenData;
import com.dalnoren.dealioandroidapp.auth.TokenManager;
import com.dalnoren.dealioandroidapp.profile.User;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdatesActivity extends AppCompatActivity {
    Toolbar toolbar;
    RecyclerView horoscopeRecycler;
    RecyclerView eventsRecycler;
    HoroscopeAdapter horoscopeAdapter;
    EventsAdapter eventsAdapter;
    LinearLayout horoscopeLayout;
    LinearLayout eventsLayout;
    /**
     * Event whose add-to-calendar view was tapped last. It is set before the permission check, so
     * addEventToCalendar knows which event to insert, whether it is reached directly or after the
     * permission dialog returns.
     */
    CampaignSummary selectedEvent;
    ShimmerFrameLayout horoscopeShimmer;
    ShimmerFrameLayout eventsShimmer;
    /**
     * Results of the last permission check. calendarPermissionGranted is true only when both read
     * and write are held, and requestPermissions skips the system dialog while it is true.
     */
    boolean readCalendarGranted = false;
    boolean writeCalendarGranted = false;
    boolean calendarPermissionGranted = false;
    /**
     * Only the handler adds to these lists, and it runs on the main thread. The adapters read them
     * directly, so an addition shows up after notifyDataSetChanged.
     */
    List<Event> horoscopes = new ArrayList<>();
    List<CampaignSummary> events = new ArrayList<>();
    /**
     * Calendar permissions that requestCalendarPermissions found missing, passed to the system
     * dialog together in one request.
     */
    List<String> permissionsToRequest = new ArrayList<>();

    /**
     * Checks write and then read calendar permission, recording each flag and queueing any missing
     * permission. With both held it goes straight to inserting selectedEvent. Otherwise it opens
     * the system dialog, and onRequestPermissionsResult resumes the insert once every requested
     * permission is granted.
     */
    private void requestCalendarPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR)
                == PackageManager.PERMISSION_GRANTED) {
            writeCalendarGranted = true;
        } else {
            writeCalendarGranted = false;
            permissionsToRequest.add(Manifest.permission.WRITE_CALENDAR);
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR)
                == PackageManager.PERMISSION_GRANTED) {
            readCalendarGranted = true;
        } else {
            readCalendarGranted = false;
            permissionsToRequest.add(Manifest.permission.READ_CALENDAR);
        }

        if (readCalendarGranted && writeCalendarGranted) {
            calendarPermissionGranted = true;

            addEventToCalendar(getPrimaryCalendarId());
        } else {
            calendarPermissionGranted = false;

            // The list is copied into an array sized to its current length, for example two
            // entries when neither permission is held.
            requestPermissions(permissionsToRequest.toArray(new String[permissionsToRequest.size()]), getApplicationContext(), this);
        }

    }

    /**
     * Picks a calendar to insert into: first a visible calendar flagged primary, otherwise any
     * visible calendar, taking the lowest _ID in either case. Returns -1 when no query yields a
     * row.
     */
    private long getPrimaryCalendarId() {
        String[] projection = new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME};
        ContentResolver cr = getContentResolver();
        // try primary calendar
        Cursor calendarCursor = cr.query(CalendarContract.Calendars.CONTENT_URI, projection,
                CalendarContract.Calendars.VISIBLE + " = 1 AND " + CalendarContract.Calendars.IS_PRIMARY + "=1",
                null, CalendarContract.Calendars._ID + " ASC");

        // if not success
        if (calendarCursor != null && calendarCursor.getCount() <= 0) {
            // take any calendar we have access to
            calendarCursor.close();
            // This second query runs only when the first returned a cursor with no rows. A null
            // first cursor skips it and falls through to the -1 branch.
            calendarCursor = cr.query(CalendarContract.Calendars.CONTENT_URI,
                    projection, CalendarContract.Calendars.VISIBLE + " = 1",
                    null, CalendarContract.Calendars._ID + " ASC");
        }

        // if success
        if (calendarCursor != null && calendarCursor.moveToFirst()) {
            // Columns are looked up by the projection's names, so projection[0] is the _ID and
            // projection[1] the display name. The ID is read as a string and parsed into a long
            // below.
            String displayName = calendarCursor.getString(calendarCursor.getColumnIndex(projection[1]));
            String calendarID = calendarCursor.getString(calendarCursor.getColumnIndex(projection[0]));
            Log.d("DealIO", "Calendar name = " + displayName + " Calendar ID = " + calendarID);
            calendarCursor.close();

            return Long.parseLong(calendarID);
        } else {
            // Every path closes the cursor it holds before returning.
            if (calendarCursor != null) {
                calendarCursor.close();
            }
            return -1;
        }
    }

    /**
     * Requests the event article list without authentication. Both callbacks run on an OkHttp
     * worker thread, so they only post a Message, and the handler parses and shows the result on
     * the main thread. A transport error and a non-2xx status both map to what 3. A success
     * carries the raw body under the key response, with what 1.
     */
    private void loadEvents() {
        String url = DealIOApp.getBaseUrl();
        url = url + "api/Article/list?type=event";

        OkHttpClient client = ApiUtils.createHttpClient();

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        requestBuilder.get();
        Request request = requestBuilder.build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();

                handler.sendEmptyMessage(3);    // what(3) => failed events loaded
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read in full on this worker thread whatever the status, but it is
                // forwarded only on success.
                String content = response.body().string();

                if (response.isSuccessful()) {
                    Bundle bundle = new Bundle();
                    bundle.putString("response", content);

                    Message msg = new Message();
                    msg.setData(bundle);
                    msg.what = 1;   // events loaded

                    handler.sendMessage(msg);
                } else {
                    handler.sendEmptyMessage(3);    // what(3) => failed event loaded
                }
            }
        });
    }

    /**
     * Same flow as loadEvents for the horoscope list, using what 0 on success and 2 on failure.
     * For a logged-in user the referral code is appended as a query parameter, encoded with
     * Uri.encode so characters such as & or spaces cannot break the query.
     */
    private void loadHoroscopes() {
        String url = DealIOApp.getBaseUrl();
        url = url + "api/horoscope/list";

        if (User.getInstance().isUserLoggedIn()) {
            url += "?referral_code=" + Uri.encode(User.getInstance().getReferral_code());
        }

        OkHttpClient client = ApiUtils.createHttpClient();

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        requestBuilder.get();
        Request request = requestBuilder.build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();

                handler.sendEmptyMessage(2);    // what(2) => failed horoscope loaded
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String content = response.body().string();

                if (response.isSuccessful()) {
                    Bundle bundle = new Bundle();
                    bundle.putString("response", content);

                    Message msg = new Message();
                    msg.setData(bundle);
                    msg.what = 0;   // horoscopes loaded

                    handler.sendMessage(msg);
                } else {
                    handler.sendEmptyMessage(2);    // what(2) => failed horoscope loaded
                }
            }
        });
    }

    /**
     * Created while the activity is constructed on the main thread, so without an explicit Looper
     * it is bound to the main looper and handleMessage runs where views may be touched. It returns
     * true for every message, marking each one as handled.
     */
    public Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // The body is expected to be a JSON array whose element at index 1 is the
                    // array of item objects. When the outer array is empty, nothing is added.
                    String response = msg.getData().getString("response");

                    try {
                        JSONArray responseArray = new JSONArray(response);
                        if (responseArray.length() > 0) {
                            JSONArray jsonArray = responseArray.getJSONArray(1);

                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject object = jsonArray.getJSONObject(i);

                                // Each object is passed to Event as its JSON text, so reading the
                                // fields happens inside Event.
                                Event horoscope = new Event(object.toString());

                                horoscopes.add(horoscope);
                            }
                        }

                        // notify adapter
                        if (horoscopes.size() == 0) {
                            // The whole section is hidden when the list is still empty, but the
                            // shimmer is still swapped for the recycler below.
                            horoscopeLayout.setVisibility(View.GONE);
                        }
                        horoscopeAdapter.notifyDataSetChanged();

                        // hide shimmer
                        horoscopeShimmer.setVisibility(View.GONE);

                        // show recycler
                        horoscopeRecycler.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        // Any parse failure, such as a body that is not an array or an outer array
                        // with fewer than two elements, hides the section just as a failed request
                        // does. Items added before the failure stay in the list.
                        e.printStackTrace();

                        // hide the horoscope layout
                        horoscopeLayout.setVisibility(View.GONE);

                        // notify the adapter as well
                        horoscopeAdapter.notifyDataSetChanged();

                        // hide shimmer
                        horoscopeShimmer.setVisibility(View.GONE);

                        // show recycler
                        horoscopeRecycler.setVisibility(View.VISIBLE);
                    }
                    break;
                case 1:
                    response = msg.getData().getString("response");

                    try {
                        JSONArray responseArray = new JSONArray(response);
                        if (responseArray.length() > 0) {
                            JSONArray jsonArray = responseArray.getJSONArray(1);

                            // Unlike horoscopes, events are built field by field rather than from
                            // the object's JSON text.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject object = jsonArray.getJSONObject(i);

                                // Every one of these keys must be present, because getString
                                // throws JSONException for a missing key and sends the whole loop
                                // into the catch below. The constructor takes the description
                                // before the dates and the image URL last.
                                String id = object.getString("id");
                                String title = object.getString("title");
                                String imageUrl = object.getString("image");
                                String startDate = object.getString("start_date");
                                String endDate = object.getString("end_date");
                                String description = object.getString("description");
                                CampaignSummary campaign = new CampaignSummary(id, title, description, startDate, endDate, imageUrl);

                                events.add(campaign);
                            }
                        }

                        // notify adapter
                        if (events.size() == 0) {
                            eventsLayout.setVisibility(View.GONE);
                        }
                        eventsAdapter.notifyDataSetChanged();

                        // hide shimmer
                        eventsShimmer.setVisibility(View.GONE);

                        // show recycler
                        eventsRecycler.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        // Handled like the horoscope parse failure: the events section is hidden
                        // and its shimmer removed.
                        e.printStackTrace();

                        // hide the events layout
                        eventsLayout.setVisibility(View.GONE);

                        // notify the adapter as well
                        eventsAdapter.notifyDataSetChanged();

                        // hide shimmer
                        eventsShimmer.setVisibility(View.GONE);

                        // show recycler
                        eventsRecycler.setVisibility(View.VISIBLE);
                    }
                    break;
                // Request failures (codes 2 and 3) add nothing to the lists. They hide the section
                // and swap the shimmer for the recycler, just like the parse-failure path.
                case 2:
                    // hide the horoscopes layout
                    horoscopeLayout.setVisibility(View.GONE);

                    // notify the adapter as well
                    horoscopeAdapter.notifyDataSetChanged();

                    // hide shimmer
                    horoscopeShimmer.setVisibility(View.GONE);

                    // show recycler
                    horoscopeRecycler.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    // hide the events layout
                    eventsLayout.setVisibility(View.GONE);

                    // notify the adapter as well
                    eventsAdapter.notifyDataSetChanged();

                    // hide shimmer
                    eventsShimmer.setVisibility(View.GONE);

                    // show recycler
                    eventsRecycler.setVisibility(View.VISIBLE);
                    break;
            }

            return true;
        }
    });

    /**
     * Both sections start with the shimmer visible and the recycler gone. The handler reverses
     * this for each section when its request finishes, independently and in either order. The
     * adapters are attached before the loads start because the handler calls notifyDataSetChanged
     * on them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_updates);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        horoscopeLayout = findViewById(R.id.ll_horoscope);
        eventsLayout = findViewById(R.id.ll_events);

        horoscopeShimmer = findViewById(R.id.shimmerLayout_horoscope);
        horoscopeRecycler = findViewById(R.id.recyclerView_horoscope);
        // setHasFixedSize tells RecyclerView that content changes do not alter its own size. The
        // LinearSnapHelper makes a scroll settle on a single item.
        horoscopeRecycler.setHasFixedSize(true);
        horoscopeAdapter = new HoroscopeAdapter(UpdatesActivity.this);
        horoscopeRecycler.setAdapter(horoscopeAdapter);
        new LinearSnapHelper().attachToRecyclerView(horoscopeRecycler);
        horoscopeShimmer.setVisibility(View.VISIBLE);
        horoscopeRecycler.setVisibility(View.GONE);

        eventsShimmer = findViewById(R.id.shimmerLayout_events);
        eventsRecycler = findViewById(R.id.recyclerView_events);
        eventsRecycler.setHasFixedSize(true);
        eventsAdapter = new EventsAdapter(UpdatesActivity.this);
        eventsRecycler.setAdapter(eventsAdapter);
        new LinearSnapHelper().attachToRecyclerView(eventsRecycler);
        eventsShimmer.setVisibility(View.VISIBLE);
        eventsRecycler.setVisibility(View.GONE);

        // load data
        loadHoroscopes();
        loadEvents();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow, enabled in onCreate, arrives as android.R.id.home and closes
        // this screen. The call still passes to the superclass afterwards.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Only request code 1, the code requestPermissions uses, is handled. An empty grantResults, as
     * when the dialog is cancelled, does nothing. The loop stops at the first denial, so i equals
     * the array length only when every permission was granted. For example, {GRANTED, DENIED}
     * breaks at i = 1, and since 1 != 2 the denial toast is shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0) {
                    int i;
                    for (i = 0; i < grantResults.length; i++) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                            calendarPermissionGranted = false;
                            break;
                        }
                    }
                    if (i == grantResults.length) {
                        calendarPermissionGranted = true;

                        // permission granted so add event to calendar
                        addEventToCalendar(getPrimaryCalendarId());
                    } else {
                        Toast.makeText(getApplicationContext(), "Permission Denied, Cannot access calendar and associated features.", Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Asks with request code 1, which onRequestPermissionsResult matches. The request is skipped
     * while calendarPermissionGranted is true.
     */
    public void requestPermissions(String[] permissionsToRequest, Context appContext, Activity activity) {
        if (!calendarPermissionGranted) {
            ActivityCompat.requestPermissions(activity, permissionsToRequest, 1);
        }
    }

    /**
     * Does nothing when no event has been selected. Dates are parsed as yyyy-MM-dd in the device's
     * default time zone, so the start is local midnight of the start date and the end is local
     * midnight after the end date. An event whose start and end dates are equal therefore spans
     * one full local day. Any parse or provider error lands in the catch and is only printed.
     */
    private void addEventToCalendar(long calId) {
        try {
            // if we have receive event data
            if (selectedEvent != null) {
                // calculate start dateTime of event in milliseconds
                // start date of event
                String inputDateFormat = "yyyy-MM-dd";
                SimpleDateFormat format = new SimpleDateFormat(inputDateFormat, Locale.ENGLISH);
                Date eventDay = format.parse(selectedEvent.startDate);

                // set above date to calendar instance
                Calendar cal = Calendar.getInstance();
                cal.setTime(eventDay);

                // get calendar time in milliseconds
                long startDateTime = cal.getTimeInMillis();

                // end date of event
                eventDay = format.parse(selectedEvent.endDate);
                cal = Calendar.getInstance();
                cal.setTime(eventDay);
                // Adding one day makes the stored end exclusive, so the last date of the event is
                // covered in full.
                cal.add(Calendar.DATE, 1);

                long endDateTime = cal.getTimeInMillis();

                // open content resolver
                ContentResolver cr = getContentResolver();
                ContentValues values = new ContentValues();
                TimeZone timeZone = TimeZone.getDefault();

                values.put(CalendarContract.Events.DTSTART, startDateTime);
                values.put(CalendarContract.Events.DTEND, endDateTime);
                // The default zone stored here is the same zone the two dates were parsed in.
                values.put(CalendarContract.Events.EVENT_TIMEZONE, timeZone.getID());
                values.put(CalendarContract.Events.TITLE, selectedEvent.name);
                values.put(CalendarContract.Events.DESCRIPTION, selectedEvent.description);

                values.put(CalendarContract.Events.CALENDAR_ID, calId);
                // the event ID is the last element in the Uri
                Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
                if (uri != null && uri.getLastPathSegment() != null) {
                    // Parsed only as a check that the last segment is a numeric row ID. A
                    // non-numeric segment throws into the catch, so neither toast appears.
                    Long.parseLong(uri.getLastPathSegment());
                    Toast.makeText(UpdatesActivity.this, "Added to calendar", Toast.LENGTH_LONG).show();

                    // if user is logged in
                    if (User.getInstance().isUserLoggedIn()) {
                        // The visit is reported only for logged-in users and only once a token
                        // arrives. If the token fails, the calendar insert stays and nothing else
                        // happens. selectedEvent is read when the token arrives, not at the time
                        // of the insert.
                        TokenManager.getInstance(getApplicationContext()).getToken(new TokenManager.TokenCallback() {
                            @Override
                            public void onSuccess(TokenData token) {
                                // token retrieved, so record the event visit
                                recordEventVisit(token.getAccessToken(), selectedEvent.id);
                            }

                            @Override
                            public void onFailure(String error) {
                                // failed to retrieve access token so don't do anything
                            }
                        });
                    }
                } else {
                    Toast.makeText(UpdatesActivity.this, "Unable to add to calendar. Please try again.", Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports a visit as a GET whose query carries the access token, the user's referral code and
     * email, the article ID, and the fixed values form_action=likes_update and type=visit.
     * Referral code and email are encoded; token and ID are appended as given. The api_signature
     * header comes from AppUtils.buildSignedRequest, and the outcome is only logged.
     */
    public void recordEventVisit(String token, String articleId) {
        String endpoint = DealIOApp.getBaseUrl() + "api/Article/list?category=event&access_token=" + token + "&form_action=likes_update&referral_code=" + Uri.encode(User.getInstance().getReferral_code()) + "&article_id=" + articleId + "&email=" + Uri.encode(User.getInstance().getEmail()) + "&type=visit";

        OkHttpClient client = ApiUtils.createHttpClient();

        Request.Builder builder = new Request.Builder();
        builder.addHeader("Content-Type", "application/json");
        builder.addHeader("api_signature", AppUtils.buildSignedRequest(getApplicationContext()));
        builder.url(endpoint);
        builder.get();

        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                Log.d("DealIO", "Exception: " + e.getLocalizedMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    Log.d("DealIO", "Response Successful");
                } else {
                    Log.d("DealIO", "Response Failed");
                }
            }
        });
    }

    /**
     * Shows each horoscope as an image that Glide loads from image1Url. It reads the activity's
     * horoscopes list directly, so the handler's additions appear after notifyDataSetChanged.
     */
    private class HoroscopeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        Context context;

        public HoroscopeAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getItemCount() {
            if (horoscopes == null) {
                return 0;
            }
            return horoscopes.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Event horoscope = horoscopes.get(position);

            // The cast holds because onCreateViewHolder creates only HoroscopeViewHolder
            // instances.
            HoroscopeViewHolder horoscopeHolder = (HoroscopeViewHolder) holder;

            Glide.with(context).load(horoscope.image1Url).into(horoscopeHolder.image);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_recyclerview_horoscope_whats_new_activity, parent, false);

            return new HoroscopeViewHolder(view);
        }

        public class HoroscopeViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            ImageView image;

            public HoroscopeViewHolder(View itemView) {
                super(itemView);

                image = itemView.findViewById(R.id.imageView);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // Passes the whole list as Gson JSON along with the tapped index, so
                // HoroscopeActivity receives every horoscope and the position to start from.
                int position = getAdapterPosition();

                String horoscopesJson = new Gson().toJson(horoscopes);

                Intent intent = new Intent(context, HoroscopeActivity.class);
                intent.putExtra("horoscope", horoscopesJson);
                intent.putExtra("position", position);

                UpdatesActivity.this.startActivity(intent);
            }
        }
    }

    /**
     * Shows events the same way, adding each event's name and description as text beside the Glide
     * image.
     */
    private class EventsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        Context context;

        public EventsAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getItemCount() {
            if (events == null) {
                return 0;
            }
            return events.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            CampaignSummary event = events.get(position);

            EventViewHolder eventHolder = (EventViewHolder) holder;

            Glide.with(context).load(event.imageUrl).into(eventHolder.image);
            eventHolder.title.setText(event.name);
            eventHolder.description.setText(event.description);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_recyclerview_big_events_whats_new_activity, parent, false);

            return new EventViewHolder(view);
        }

        public class EventViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            ImageView image;
            TextView title;
            TextView description;
            TextView addToCalendarButton;

            public EventViewHolder(View itemView) {
                super(itemView);

                image = itemView.findViewById(R.id.imageView_events);
                title = itemView.findViewById(R.id.textView_events_title);
                description = itemView.findViewById(R.id.textView_events_description);
                addToCalendarButton = itemView.findViewById(R.id.textView_events_add_to_calendar);
                // Only the add-to-calendar view is clickable, not the whole card.
                addToCalendarButton.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // getAdapterPosition gives the item's current index in events, which picks the
                // event kept for the calendar flow.
                int position = getAdapterPosition();

                // store selected event. We'll need it later
                selectedEvent = events.get(position);

                // now ask permissions to READ and WRITE calendar
                requestCalendarPermissions();
            }
        }
    }
}
