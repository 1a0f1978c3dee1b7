/*
 * Shows a one-column list of stream entries fetched from the server and opens a video screen when
 * one is tapped. onCreate puts the screen in its loading state and calls loadStreams, which issues
 * an asynchronous GET whose callback never touches views but posts a message to handler: what 0
 * carries the body, what 1 reports failure. handler refills the shared streams list, picks which
 * of the progress bar, empty layout and list is visible, and notifies StreamAdapter, which reads
 * that same list to count, bind and handle clicks.
 */
package com.dalnoren.dealioandroidapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.dalnoren.dealioandroidapp.api.ApiUtils;
import com.dalnoren.dealioandroidapp.api.Merchant;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Callback;
import okhttp3.OkHttpClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StreamActivity extends AppCompatActivity {

    Toolbar toolbar;
    RecyclerView recyclerView;
    ProgressBar progressBar;
    StreamAdapter adapter;
    LinearLayout emptyLayout;

    /**
     * In the shown code, only handler clears or adds to this list; StreamAdapter only reads it.
     */
    private List<Merchant> streams = new ArrayList<>();


    /**
     * Returns at once. The result arrives later through handler, either as message 0 with the body
     * under the key "response", or as empty message 1 on a network error or a non-success status.
     */
    private void loadStreams() {
        String url = DealIOApp.getBaseUrl() + "api/Article/list?type=stream";

        OkHttpClient client = ApiUtils.createHttpClient();
        Request.Builder builder = new Request.Builder();
        builder.url(url);
        builder.get();

        // enqueue runs the callback on an OkHttp worker thread, which is why the outcome is passed
        // to handler instead of updating views here.
        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                e.printStackTrace();

                handler.sendEmptyMessage(1);
            }

            @Override
            public void onResponse(okhttp3.Call call, Response response) throws IOException {
                // The body is read before the status check; on an unsuccessful status it is simply
                // dropped.
                String strResponse = response.body().string();

                if (response.isSuccessful()) {
                    Bundle bundle = new Bundle();
                    bundle.putString("response", strResponse);

                    Message msg = new Message();
                    msg.setData(bundle);
                    msg.what = 0;

                    handler.sendMessage(msg);
                } else {
                    handler.sendEmptyMessage(1);
                }
            }
        });


    }

    /**
     * Built while the activity is constructed on the main thread, so it binds to the main looper
     * and may touch views. A what other than 0 or 1 is ignored but still reported as handled.
     */
    public Handler handler = new Handler(new Handler.Callback(){

        public boolean handleMessage(Message msg) {

            switch (msg.what) {
                case 0:
                    // Cleared before parsing, so a failed parse never leaves entries from an
                    // earlier load behind the ones just read.
                    streams.clear();

                    String strResponse = msg.getData().getString("response");

                    try {
                        JSONArray responseJson = new JSONArray(strResponse);

                        int size = responseJson.length();

                        if (size > 0) {
                            // Entries come from the top-level array's second element, as in [x,
                            // [items]]. A one-element array, or a second element that is not an
                            // array, throws JSONException and ends in the catch below.
                            JSONArray streamsArray = responseJson.getJSONArray(1);

                            for (int i = 0; i < streamsArray.length(); i++) {
                                JSONObject object = streamsArray.getJSONObject(i);

                                String itemCategory = object.getString("category");
                                // Items whose category is not "stream", ignoring case, are
                                // skipped. Every other key is read with getString, so one missing
                                // key throws and the catch hides the list.
                                if (!itemCategory.equalsIgnoreCase("stream")) {continue;}

                                String id = object.getString("id");
                                String category = object.getString("category");
                                String title = object.getString("title");
                                String source = object.getString("source");
                                String address = object.getString("address");
                                String image = object.getString("image");
                                String description = object.getString("description");
                                String startDate = object.getString("start_date");
                                String endDate = object.getString("end_date");
                                String featured = object.getString("featured");
                                String likes = object.getString("likes");
                                String shares = object.getString("shares");
                                String dateAdded = object.getString("dateAdded");

                                Merchant streamObject = new Merchant(
                                        id,
                                        category,
                                        title,
                                        source,
                                        address,
                                        image,
                                        description,
                                        startDate,
                                        endDate,
                                        featured,
                                        likes,
                                        shares,
                                        dateAdded
                                );

                                streams.add(streamObject);
                            }

                            // Also reached when every item was filtered out; the list is then
                            // shown with no rows instead of the empty layout.
                            progressBar.setVisibility(View.GONE);
                            emptyLayout.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);

                            adapter.notifyDataSetChanged();

                        } else {
                            progressBar.setVisibility(View.GONE);
                            emptyLayout.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);

                            adapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                        progressBar.setVisibility(View.GONE);
                        emptyLayout.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);

                        adapter.notifyDataSetChanged();
                    }

                    break;
                // Network error or non-success status gives the same empty state as a parse error.
                case 1:
                    progressBar.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);

                    adapter.notifyDataSetChanged();

                    break;
            }

            return true;
        }
    });


    /**
     * Only the progress bar is visible until handler reports back.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        emptyLayout = findViewById(R.id.ll_empty);
        emptyLayout.setVisibility(View.GONE);

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setVisibility(View.GONE);

        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);

        // A single vertical span makes this grid behave as a one-column list.
        StaggeredGridLayoutManager manager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);

        adapter = new StreamAdapter(this);
        recyclerView.setAdapter(adapter);

        loadStreams();
    }

    public class StreamAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        Context context;

        public StreamAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return streams == null ? 0 : streams.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            // position indexes straight into streams, which stays in step because handler calls
            // notifyDataSetChanged after every change.
            Merchant stream = streams.get(position);

            StreamViewHolder hold = (StreamViewHolder) holder;

            // Merchant is reused for stream data; the source shown is the stream's address.
            hold.titleView.setText(stream.title);

            com.bumptech.glide.Glide.with(context).load(stream.image).into(hold.thumbnail);

            // The label prefix is fixed text; source is not shown but is kept for playback in
            // onClick.
            hold.sourceView.setText("sumber: " + stream.address);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recyclerview_stream_activity, parent, false);
            return new StreamViewHolder(view);
        }

        public class StreamViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            ImageView thumbnail;
            TextView titleView;
            TextView sourceView;
            CardView cardView;

            public StreamViewHolder(View itemView) {
                super(itemView);

                thumbnail = itemView.findViewById(R.id.imageView);
                titleView = itemView.findViewById(R.id.textView_title);
                sourceView = itemView.findViewById(R.id.textView_source);

                TextView addressView = (TextView)itemView.findViewById(R.id.textView_address);

                cardView = itemView. findViewById(R.id.cardView_news);
                // Only the card takes clicks, and each click is routed to onClick below.
                cardView.setOnClickListener(this);
            }

            public void onClick(View v) {

                // The position is looked up at click time rather than stored at bind time, so it
                // follows the row's current place in streams.
                Merchant item = streams.get(getAdapterPosition());

                Intent intent = new Intent(StreamActivity.this, StreamVideoActivity.class);
                // StreamVideoActivity reads these two extras: "id" for the visit record and "url"
                // as the video for the player.
                intent.putExtra("id", item.id);
                intent.putExtra("url", item.source);

                startActivity(intent);
            }
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar's up arrow, enabled in onCreate, closes this screen; the call still goes on
        // to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

}
