/*
 * Fetches articles from the server and shows those whose category is "news" in a scrolling card
 * list. onCreate shows the progress bar and builds the list, then loadNews sends an asynchronous
 * GET whose OkHttp callback runs off the main thread and passes the result to handler as a
 * Message. handler parses the JSON into the shared newsItems list, sorts it and switches which of
 * the progress bar, empty view and list is visible. The adapter reads newsItems directly, and
 * tapping a card sends the whole list as Gson JSON, plus the tapped position, to
 * NewsDetailActivity.
 */
package com.dalnoren.dealioandroidapp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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

import com.google.gson.Gson;
import com.dalnoren.dealioandroidapp.api.ApiUtils;
import com.dalnoren.dealioandroidapp.api.NewsArticle;
import com.dalnoren.dealioandroidapp.profile.User;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsActivity extends AppCompatActivity {

    Toolbar toolbar;

    RecyclerView recyclerView;
    NewsAdapter adapter;
    /**
     * Shared by handler, which refills it, and by the adapter and click handler, which read it;
     * handler runs on the main thread, so rendering never sees it half filled.
     */
    private List<NewsArticle> newsItems = new ArrayList<NewsArticle>();

    ProgressBar progressBar;
    LinearLayout emptyView;

    /**
     * Handles the news response: 0 carries the server response, 1 signals a failure
     */
    public Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            // what is 0 when a successful response body is attached under "response", and 1 for a
            // network failure or a non-2xx status.
            switch (msg.what) {
                case 0:
                    // The list is cleared before parsing, so a parse failure leaves it empty or
                    // partly filled while the catch branch hides the list.
                    newsItems.clear();
                    String response = msg.getData().getString("response");
                    try {
                        JSONArray jsonArray = new JSONArray(response);
                        if (jsonArray.length() > 0) {
                            // Articles are read from the second element of the outer array; an
                            // outer array with only one element makes this throw, which lands in
                            // the catch branch and shows the empty view.
                            jsonArray = jsonArray.getJSONArray(1);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                // getString throws when a key is absent, so one item missing any
                                // of these fields stops parsing of all remaining items and jumps
                                // to the catch branch.
                                String category = jsonObject.getString("category");
                                if (category.equalsIgnoreCase("news")) {
                                    String id = jsonObject.getString("id");
                                    String title = jsonObject.getString("title");
                                    String source = jsonObject.getString("source");
                                    String address = jsonObject.getString("address");
                                    String image = jsonObject.getString("image");
                                    String image2 = jsonObject.getString("image2");
                                    String description = jsonObject.getString("description");
                                    String start_date = jsonObject.getString("start_date");
                                    String end_date = jsonObject.getString("end_date");
                                    String featured = jsonObject.getString("featured");
                                    String likes = jsonObject.getString("likes");
                                    String shares = jsonObject.getString("shares");
                                    String is_like = jsonObject.getString("is_like");
                                    String is_share = jsonObject.getString("is_share");
                                    String dateAdded = jsonObject.getString("dateAdded");
                                    NewsArticle newsArticle = new NewsArticle(id, category, title, source, address, image,
                                            image2, description, start_date, end_date, featured, likes, shares, is_like, is_share,
                                            dateAdded);
                                    newsItems.add(newsArticle);
                                }
                            }
                            // featured is compared as a string, so the order is lexicographic.
                            // Sorting ascending and then reversing puts "1" before "0": featured
                            // values 0, 1, 0 sort to 0, 0, 1 and reverse to 1, 0, 0. Items with
                            // equal featured values end up in the reverse of the server's order.
                            Collections.sort(newsItems, new Comparator<NewsArticle>() {
                                @Override
                                public int compare(NewsArticle article1, NewsArticle article2) {
                                    return article1.featured.compareTo(article2.featured);
                                }
                            });
                            Collections.reverse(newsItems);
                            // The list is shown whenever the outer array is non-empty, even if the
                            // category filter kept no items, in which case an empty list appears
                            // rather than the empty view.
                            progressBar.setVisibility(View.GONE);
                            emptyView.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                            adapter.notifyDataSetChanged();
                        } else {
                            progressBar.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                            adapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        progressBar.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                        adapter.notifyDataSetChanged();
                    }
                    break;
                // Sent from onFailure and from a non-successful HTTP response; nothing in
                // newsItems changes here.
                case 1:
                    progressBar.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                    break;
            }
            // Returning true marks the message as handled, so the Handler does no further
            // processing.
            return true;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views looked up below must exist before loadNews runs, because handler touches
        // progressBar, emptyView, recyclerView and adapter as soon as a message arrives.
        setContentView(R.layout.activity_news);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        emptyView = findViewById(R.id.ll_empty);
        // Only the progress bar is visible until handler picks the list or the empty view.
        emptyView.setVisibility(View.GONE);

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setVisibility(View.GONE);

        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        // One vertical span, so the staggered grid lays cards out as a single column.
        StaggeredGridLayoutManager mStaggeredLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(mStaggeredLayoutManager);
        adapter = new NewsAdapter(this);
        recyclerView.setAdapter(adapter);

        // Called last so the adapter is attached before any response can reach handler.
        loadNews();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow, enabled in onCreate, closes this screen; the item is still
        // passed to the superclass.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Load news from server
     */
    private void loadNews() {
        // The query asks the server for the news category; handler filters on category again
        // anyway.
        String url = DealIOApp.getBaseUrl() + "api/Article/list?category=news";

        if (User.getInstance().isUserLoggedIn()) {
            // The referral code is appended, URI-encoded, only for a logged-in user.
            url += "&referral_code=" + Uri.encode(User.getInstance().getReferral_code());
        }

        OkHttpClient client = ApiUtils.createHttpClient();
        Request.Builder request = new Request.Builder();
        request.url(url);
        request.get();
        Call call = client.newCall(request.build());
        // enqueue returns at once and runs these callbacks on an OkHttp worker thread, so they
        // never touch views and only post messages to handler.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(1);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // string() reads the whole body into memory and consumes it, so it is read once
                // here before the status check.
                String res = response.body().string();
                if (response.isSuccessful()) {
                    Bundle bundle = new Bundle();
                    bundle.putString("response", res);

                    Message message = new Message();
                    message.setData(bundle);
                    // 0 selects the parsing branch, and the bundle key must match the "response"
                    // key read in handler.
                    message.what = 0;
                    handler.sendMessage(message);

                } else {
                    handler.sendEmptyMessage(1);
                }
            }
        });
    }

    public class NewsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        Context context;

        public NewsAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getItemCount() {
            // Returns 0 for a null list, so the RecyclerView simply draws no rows.
            return newsItems == null ? 0 : newsItems.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recyclerview_news_activity, parent, false);
            return new NewsViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            NewsArticle newsArticle = newsItems.get(position);
            NewsViewHolder newsHolder = (NewsViewHolder) holder;

            newsHolder.titleView.setText(newsArticle.title);
            newsHolder.sourceView.setText(newsArticle.source);
            newsHolder.addressView.setText(newsArticle.address);
            // Glide loads the article's imageUrl into the card asynchronously, tied to the
            // adapter's context.
            com.bumptech.glide.Glide.with(context).load(newsArticle.imageUrl).into(newsHolder.imageView);

            // Only the exact string "1", ignoring case, shows the featured badge; any other value
            // hides it, which matters because views are recycled between rows.
            if (newsArticle.featured.equalsIgnoreCase("1")) {
                newsHolder.featuredImageView.setVisibility(View.VISIBLE);
            } else {
                newsHolder.featuredImageView.setVisibility(View.GONE);
            }
        }

        public class NewsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            ImageView imageView, featuredImageView;
            TextView titleView, sourceView, addressView;
            CardView cardView;

            public NewsViewHolder(View itemView) {
                super(itemView);

                imageView = itemView.findViewById(R.id.imageView);
                featuredImageView = itemView.findViewById(R.id.imageView_featured);
                titleView = itemView.findViewById(R.id.textView_title);
                sourceView = itemView.findViewById(R.id.textView_source);
                addressView = itemView.findViewById(R.id.textView_address);

                cardView = itemView.findViewById(R.id.cardView_news);
                // The whole card is the click target, with this holder as its listener.
                cardView.setOnClickListener(this);

            }

            @Override
            public void onClick(View view) {
                // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while the list is
                // being updated, and that value is passed on unchanged.
                int pos = getAdapterPosition();

                // The entire list is serialized, not just the tapped item, so the detail screen
                // receives every article and uses position to pick one.
                String newsStr = new Gson().toJson(newsItems);
                Intent intent = new Intent(NewsActivity.this, NewsDetailActivity.class);
                intent.putExtra("news", newsStr);
                intent.putExtra("position", pos);
                startActivity(intent);
            }
        }

    }

}
