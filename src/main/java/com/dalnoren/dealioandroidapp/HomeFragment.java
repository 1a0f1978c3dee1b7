/*
 * Shows the home screen: a four-column grid of tiles from the dashboard list endpoint, a paged
 * strip of featured campaign banners, and the user's name, phone and points. onViewCreated binds
 * the views, shows shimmer placeholders, and then starts loadDashboard and loadCampaigns. A
 * logged-in user first gets an access token from TokenManager; otherwise the literal token "no" is
 * used. Each network callback posts a numbered message to handler, which parses the body into the
 * shared tiles or banners list, notifies the matching adapter and swaps the shimmer for the real
 * view. Tile taps go to the host as HomeListener calls, and banner taps open
 * DealsViewPagerActivity with the whole banner list.
 */
package com.dalnoren.dealioandroidapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.gson.Gson;
import com.viewpagerindicator.CirclePageIndicator;
import com.dalnoren.dealioandroidapp.api.AppUtils;
import com.dalnoren.dealioandroidapp.api.ApiUtils;
import com.dalnoren.dealioandroidapp.api.Deal;
import com.dalnoren.dealioandroidapp.api.UserAccount;
import com.dalnoren.dealioandroidapp.auth.AppPreferences;
import com.dalnoren.dealioandroidapp.auth.TokenData;
import com.dalnoren.dealioandroidapp.auth.TokenManager;
import com.dalnoren.dealioandroidapp.profile.User;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.OkHttpClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The host context must implement HomeListener; onAttach checks this, so the click handlers can
 * call listener without knowing the host's concrete type.
 */
public class HomeFragment extends androidx.fragment.app.Fragment implements View.OnClickListener {
    /**
     * Set in onAttach and used afterwards for adapters, preferences, toasts, the signature header
     * and image loading, so it is null until the fragment is attached.
     */
    Context context;
    /**
     * The attached host cast to HomeListener; it receives the eight tile events and login
     * requests.
     */
    private HomeListener listener;
    RecyclerView tileRecycler;
    ShimmerFrameLayout tilesShimmer;
    TileAdapter tileAdapter;
    TextView nameText;
    TextView phoneText;
    TextView pointsText;
    ViewPager bannerPager;
    CirclePageIndicator pageIndicator;
    ShimmerFrameLayout bannersShimmer;
    BannerAdapter bannerAdapter;
    LinearLayout profileLayout;
    ShimmerFrameLayout pointsShimmer;
    private TokenManager tokenManager;

    /**
     * Backing list shared by TileAdapter and the handler's message 0 branch; it is cleared and
     * refilled in place, so the adapter always reads the same list object.
     */
    private List<UserAccount> tiles = new ArrayList<>();
    /**
     * Backing list for BannerAdapter, refilled by message 2; a banner tap turns the whole list
     * into Gson JSON for the next activity.
     */
    private List<Deal> banners = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time, before any view exists, if the host cannot receive tile and login
        // events.
        if (!(context instanceof HomeListener)) {
            throw new RuntimeException(context.toString() + " must implement ICategoryListener");
        }
        this.context = context;
        this.listener = (HomeListener)context;
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_home_v2, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        User.getInstance().isUserLoggedIn();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Local persistent data initialization
        tokenManager = TokenManager.getInstance(context.getApplicationContext());
        AppPreferences appPreferences = new AppPreferences(context.getApplicationContext());

        // Initialize shimmer effect for Tiles
        tilesShimmer = (ShimmerFrameLayout)view.findViewById(R.id.shimmerLayout_tiles);

        // Initialize RecyclerView for Tiles
        tileRecycler = (RecyclerView)view.findViewById(R.id.recyclerView);
        // Adapter changes never resize the RecyclerView itself, which lets it skip measuring its
        // own bounds on every update.
        tileRecycler.setHasFixedSize(true);
        // Four spans stacked vertically, so eight tiles fill two rows of four.
        tileRecycler.setLayoutManager(new StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL));
        tileAdapter = new TileAdapter(context);
        tileRecycler.setAdapter(tileAdapter);
        // The grid stays hidden behind the shimmer until handler gets message 0 or 1.
        tilesShimmer.setVisibility(View.VISIBLE);
        tileRecycler.setVisibility(View.GONE);

        // Initialize shimmer effect for Featured Banners
        bannersShimmer = (ShimmerFrameLayout)view.findViewById(R.id.shimmerLayout_featured);

        // Initialize ViewPager for Featured banners and it’s indicator
        bannerPager = (ViewPager)view.findViewById(R.id.viewPager_banners);
        bannerAdapter = new BannerAdapter(context);
        bannerPager.setAdapter(bannerAdapter);
        // Keeps one built page on each side of the visible banner.
        bannerPager.setOffscreenPageLimit(1);
        // With clipping to padding off and 48px side padding, the neighbouring banners show at the
        // edges, set 16px apart by the page margin.
        bannerPager.setClipToPadding(false);
        bannerPager.setPadding(48, 0, 48, 0);
        bannerPager.setPageMargin(16);
        pageIndicator = (CirclePageIndicator)view.findViewById(R.id.indicator);
        // The indicator dots follow the pager's page count and current page.
        pageIndicator.setViewPager(bannerPager);
        // The banner shimmer stays visible until message 2 or 3 arrives.
        bannersShimmer.setVisibility(View.VISIBLE);
        bannerPager.setVisibility(View.GONE);

        // Initialize TextViews for name, phone and points
        profileLayout = (LinearLayout)view.findViewById(R.id.ll_profile);
        // A tap on the profile area only asks the host to start a login when no user is logged in;
        // for a logged-in user it does nothing.
        profileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!User.getInstance().isUserLoggedIn()) {
                    if (listener != null) {
                        listener.onLoginRequested();
                    }
                }
            }
        });
        nameText = (TextView)view.findViewById(R.id.textView_name);
        phoneText = (TextView)view.findViewById(R.id.textView_phone_number);
        pointsShimmer = (ShimmerFrameLayout)view.findViewById(R.id.shimmerLayout_points);
        pointsText = (TextView)view.findViewById(R.id.textView_points);
        // A logged-in user sees a points shimmer until refreshPoints fills in the value; a
        // logged-out user sees pointsText at once.
        if (User.getInstance().isUserLoggedIn()) {
            pointsShimmer.setVisibility(View.VISIBLE);
            pointsText.setVisibility(View.GONE);
        } else {
            pointsShimmer.setVisibility(View.GONE);
            pointsText.setVisibility(View.VISIBLE);
        }
        // For a logged-in user the dashboard request starts at once, while campaigns wait for an
        // access token from TokenManager.
        if (User.getInstance().isUserLoggedIn()) {
            nameText.setText(User.getInstance().getFirstname() + " " + User.getInstance().getLastname());
            phoneText.setText(User.getInstance().getPhone());
            loadDashboard();
            tokenManager.getToken(new TokenManager.TokenCallback() {
                @Override
                public void onSuccess(TokenData token) {
                    loadCampaigns(token.getAccessToken());
                }

                @Override
                public void onFailure(String error) {
                    handler.sendEmptyMessage(3);
                }
            });
        } else {
            // A logged-out user requests campaigns with the literal token "no" in place of a real
            // access token.
            loadCampaigns("no");
            loadDashboard();
        }
    }

    /**
     * Requests the tile list with no token or extra headers and reports through handler: message 0
     * carries the body, and message 1 signals any failure. For each failed attempt, logData
     * gathers the url, a status, a response text and the elapsed time.
     */
    private void loadDashboard() {
        String dashboardUrl = DealIOApp.getBaseUrl() + "api/dashboard/list";
        final Bundle logData = new Bundle();
        logData.putString("url", dashboardUrl);
        // The start time from which the time_taken entries in logData are measured.
        final long startTime = System.currentTimeMillis();
        try {
            // Setting up the client or the request can throw before any callback exists; the outer
            // catch turns that into message 1 as well.
            OkHttpClient client = ApiUtils.createHttpClient();
            Request.Builder builder = new Request.Builder();
            builder.url(dashboardUrl);
            builder.get();
            Request request = builder.build();
            // Registers an anonymous callback whose onFailure gets an IOException when no
            // response arrives, and whose onResponse gets the response.
            client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(okhttp3.Call call, IOException e) {
                    // There was a connectivity issue. Tile data not retrieved.
                    e.printStackTrace();
                    // Message 1 makes handler show a toast and reveal the grid in place of the
                    // shimmer.
                    handler.sendEmptyMessage(1);
                    logData.putString("status", "failed");
                    logData.putString("response", e.getLocalizedMessage());
                    logData.putString("time_taken", ApiUtils.getElapsedTime(startTime));
                }

                @Override
                public void onResponse(okhttp3.Call call, Response response) throws IOException {
                    // The body is read once into result before branching, because both branches
                    // need it.
                    String result = response.body().string();
                    // The success branch puts the body in the message bundle under "response", the
                    // key that case 0 of handler reads; what 0 selects the tile parser.
                    if (response.isSuccessful()) {
                        // Successful
                        Bundle bundle = new Bundle();
                        bundle.putString("response", result);
                        Message msg = new Message();
                        msg.setData(bundle);
                        msg.what = 0;
                        handler.sendMessage(msg);
                    } else {
                        // Tile data not successfully retrieved.
                        handler.sendEmptyMessage(1);
                        // Tries to read error_description from a JSON error body; if the body is
                        // not JSON or has no such key, the raw body is logged instead.
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            String message = jsonObject.getString("error_description");
                            logData.putString("status", "failed");
                            logData.putString("response", message);
                            logData.putString("time_taken", ApiUtils.getElapsedTime(startTime));
                        } catch (Exception e) {
                            e.printStackTrace();
                            logData.putString("status", "failed");
                            logData.putString("response", result);
                            logData.putString("time_taken", ApiUtils.getElapsedTime(startTime));
                        }
                    }
                }
            });
        } catch (Exception e) {
            // Tile data not retrieved
            e.printStackTrace();
            handler.sendEmptyMessage(1);
            logData.putString("status", "failed");
            // A fixed response text marks an exception thrown before the request was sent.
            logData.putString("response", "json_construction_error");
            logData.putString("time_taken", ApiUtils.getElapsedTime(startTime));
        }
    }

    /**
     * Copies available_points from the default shared preferences into pointsText, using "0" when
     * the key is missing, and replaces the points shimmer. If it runs before onViewCreated has
     * bound the views, the null checks mean nothing is changed.
     */
    public void refreshPoints() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        String pointsStr = sharedPreferences.getString("available_points", "0");
        if (pointsText != null) {
            pointsText.setText(pointsStr);
            pointsText.setVisibility(View.VISIBLE);
            if (pointsShimmer != null) {
                pointsShimmer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Implemented by the hosting context. The tile callbacks are chosen by the tile's id string,
     * "1" through "8", and onLoginRequested comes from a tap on the profile area while logged out.
     */
    public interface HomeListener {
        void onTile1Selected();

        void onTile2Selected();

        void onTile3Selected();

        void onTile4Selected();

        void onTile5Selected();

        void onTile6Selected();

        void onTile7Selected();

        void onTile8Selected();

        void onLoginRequested();
    }

    // ******** RecyclerView Tile Adapter ********
    private class TileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * The context given by the fragment at creation; it is used to load each tile's image.
         */
        Context context;

        public TileAdapter(Context context) {
            this.context = context;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflates against the parent for its layout params without attaching, because
            // RecyclerView adds the item view itself.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_recyclerview_home_v2_fragment, parent, false);
            return new TileViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // position indexes straight into the shared tiles list, which only handler changes,
            // and it calls notifyDataSetChanged afterwards.
            UserAccount tile = tiles.get(position);
            TileViewHolder tileViewHolder = (TileViewHolder)holder;
            com.bumptech.glide.Glide.with(context).load(tile.image).into(tileViewHolder.tileImage);
            tileViewHolder.tileTitle.setText(tile.name);
        }

        @Override
        public int getItemCount() {
            // Returns 0 for a null list; an empty list also gives 0, leaving the grid blank.
            if (tiles == null) {
                return 0;
            } else {
                return tiles.size();
            }
        }

        /**
         * Holds one tile's image and title and makes the whole item clickable, with taps resolved
         * through the tile's id.
         */
        public class TileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            ImageView tileImage;
            TextView tileTitle;

            public TileViewHolder(View itemView) {
                super(itemView);
                tileImage = (ImageView)itemView.findViewById(R.id.imageView);
                tileTitle = (TextView)itemView.findViewById(R.id.textView);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // Reads the adapter position at tap time, so the lookup matches the current
                // contents of tiles rather than the contents at bind time.
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;
                UserAccount tile = tiles.get(position);
                String tileId = tile.id;
                if (listener != null) {
                    // Maps ids "1" to "8" onto onTile1Selected through onTile8Selected; any other
                    // id, such as "9" or "", fires nothing. Ignoring case has no effect on digits.
                    if (tileId.equalsIgnoreCase("1")) {
                        listener.onTile1Selected();
                    } else if (tileId.equalsIgnoreCase("2")) {
                        listener.onTile2Selected();
                    } else if (tileId.equalsIgnoreCase("3")) {
                        listener.onTile3Selected();
                    } else if (tileId.equalsIgnoreCase("4")) {
                        listener.onTile4Selected();
                    } else if (tileId.equalsIgnoreCase("5")) {
                        listener.onTile5Selected();
                    } else if (tileId.equalsIgnoreCase("6")) {
                        listener.onTile6Selected();
                    } else if (tileId.equalsIgnoreCase("7")) {
                        listener.onTile7Selected();
                    } else if (tileId.equalsIgnoreCase("8")) {
                        listener.onTile8Selected();
                    }
                }
            }
        }
    }

    // ******** ViewPager Banner Adapter ********
    private class BannerAdapter extends PagerAdapter {
        /**
         * The context used to load banner images and to start DealsViewPagerActivity.
         */
        Context context;
        LayoutInflater inflater;

        public BannerAdapter(Context context) {
            this.context = context;
            // The inflater comes from the context's system service once and is reused for every
            // page.
            this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // The page count follows banners directly, so the notifyDataSetChanged in messages 2
            // and 3 is what refreshes the pager.
            return banners.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Each page's key object is its own root view, the value instantiateItem returns.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, final int position) {
            // Inflated without attaching and then added to container below, because the
            // PagerAdapter contract expects instantiateItem to add its own page.
            final View view = inflater.inflate(R.layout.item_viewpager_home_v2_fragment, container, false);
            final Deal campaign = banners.get(position);
            ImageView imageView = (ImageView)view.findViewById(R.id.imageView_banner);
            com.bumptech.glide.Glide.with(context).load(campaign.bannerEnglish).into(imageView);
            // A tap turns the whole banner list, not just this one, into JSON so the next activity
            // can page through every featured deal from this position. REORDER_TO_FRONT brings an
            // existing instance of that activity forward rather than stacking a new one.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String json = new Gson().toJson(banners);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isFromFeatured", true);
                    bundle.putInt("position", position);
                    bundle.putString("campaignList", json);
                    HomeFragment.this.startActivity(new Intent(context, DealsViewPagerActivity.class)
                            .putExtra("campaigns", bundle).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                }
            });
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Removes the page view that instantiateItem returned for this position.
            container.removeView((View)object);
        }

        /**
         * Older overload that takes a plain View; it casts the container to ViewPager before
         * removing the page.
         */
        @Override
        public void destroyItem(@NonNull View container, int position, @NonNull Object object) {
            ((ViewPager)container).removeView((View)object);
        }
    }

    // ******** Handler to update UI ********
    public Handler handler = new Handler(new Handler.Callback() {
        // Dispatches on msg.what: 0 is the tile JSON, 1 a tile failure, 2 the campaign JSON and 3
        // a campaign failure. The network callbacks change no views and only post messages; every
        // view update runs here, on the Looper the Handler took from its creating thread.
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            switch(msg.what) {
                case 0: {
                    // tiles is cleared before parsing, so a parse error partway through leaves
                    // only the items read before the bad one.
                    tiles.clear();
                    Bundle bundle = msg.getData();
                    String result = bundle.getString("response");
                    if (bundle != null) {
                        try {
                            // Expects an object with a data array. Each item needs id, name1,
                            // image1, description1, name2, image2, description2 and sort_order; a
                            // missing key throws and ends the loop. getString also accepts
                            // numbers, so an id of 3 becomes "3" and still matches the tile
                            // switch.
                            JSONObject jsonObject = new JSONObject(result);
                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject item = jsonArray.getJSONObject(i);
                                String id = item.getString("id");
                                String name1 = item.getString("name1");
                                String image1 = item.getString("image1");
                                String desc1 = item.getString("description1");
                                String name2 = item.getString("name2");
                                String image2 = item.getString("image2");
                                String desc2 = item.getString("description2");
                                String sort = item.getString("sort_order");
                                UserAccount tile = new UserAccount(id, name1, image1, desc1, name2, image2, desc2, sort);
                                tiles.add(tile);
                            }
                            tileAdapter.notifyDataSetChanged();
                            tilesShimmer.setVisibility(View.GONE);
                            tileRecycler.setVisibility(View.VISIBLE);
                        } catch(Exception e) {
                            e.printStackTrace();
                            tileAdapter.notifyDataSetChanged();
                            tilesShimmer.setVisibility(View.GONE);
                            tileRecycler.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                }

                case 1: {
                    // Failed to retrieve tile data
                    Toast.makeText(context, "Unable to contact server. Please try again after sometime.",
                            Toast.LENGTH_LONG).show();
                    // tiles is left as it is; on a first load the grid is shown empty.
                    tileAdapter.notifyDataSetChanged();
                    tilesShimmer.setVisibility(View.GONE);
                    tileRecycler.setVisibility(View.VISIBLE);
                    break;
                }

                case 2: {
                    // Successfully retrieved featured campaigns
                    banners.clear();
                    Bundle bundle = msg.getData();
                    String result = bundle.getString("response");
                    if (bundle != null) {
                        try {
                            // The campaign body is a top-level JSON array, unlike the dashboard's
                            // data object. Items that fail Deal.isValid are skipped instead of
                            // ending the loop.
                            JSONArray jsonArray = new JSONArray(result);
                            if (jsonArray.length() > 0) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject item = jsonArray.getJSONObject(i);
                                    if (Deal.isValid(item.toString())) {
                                        Deal campaign = new Deal(item.toString());
                                        banners.add(campaign);
                                    }
                                }
                            }
                            bannerAdapter.notifyDataSetChanged();
                            bannersShimmer.setVisibility(View.GONE);
                            bannerPager.setVisibility(View.VISIBLE);
                        } catch(Exception e) {
                            e.printStackTrace();
                            bannerAdapter.notifyDataSetChanged();
                            bannersShimmer.setVisibility(View.GONE);
                            bannerPager.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                }

                case 3: {
                    // Keeps the previous banners and just reveals the pager; unlike message 1, a
                    // failed campaign call shows no toast.
                    bannerAdapter.notifyDataSetChanged();
                    bannersShimmer.setVisibility(View.GONE);
                    bannerPager.setVisibility(View.VISIBLE);
                    break;
                }
            }
            return true;
        }
    });

    /**
     * Builds a URL from the token, the referral code and the email, each URI-encoded, with
     * form_action=api, featured=1 and app=1. For the "no" token it reads
     * "…api/campaign/?access_token=no&form_action=api&featured=1&referral_code=…". The request
     * also gets a Content-Type header and an api_signature from AppUtils.buildSignedRequest. The
     * result comes back as message 2 with the body, or message 3 on any failure.
     */
    private void loadCampaigns(String accessToken) {
        String campaignUrl = DealIOApp.getBaseUrl() + "api/campaign/?" + "access_token="
                + Uri.encode(accessToken) + "&form_action=api&featured=1&referral_code="
                + Uri.encode(User.getInstance().getReferral_code()) + "&email="
                + Uri.encode(User.getInstance().getEmail()) + "&app=1";
        final Bundle logData = new Bundle();
        logData.putString("url", campaignUrl);
        final long startTime = System.currentTimeMillis();
        try {
            OkHttpClient client = ApiUtils.createHttpClient();
            Request.Builder builder = new Request.Builder();
            builder.addHeader("Content-Type", "application/json");
            builder.addHeader("api_signature",
                    AppUtils.buildSignedRequest(context.getApplicationContext()));
            builder.url(campaignUrl);
            builder.get();
            Request request = builder.build();
            client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(okhttp3.Call call, IOException e) {
                    // There was a connectivity issue. Campaign data not retrieved.
                    e.printStackTrace();
                    // Message 3 reveals the pager without changing banners.
                    handler.sendEmptyMessage(3);
                    logData.putString("status", "failed");
                    logData.putString("response", e.getLocalizedMessage());
                    logData.putString("time_taken", ApiUtils.getElapsedTime(startTime));
                }

                @Override
                public void onResponse(okhttp3.Call call, Response response) throws IOException {
                    String result = response.body().string();
                    if (response.isSuccessful()) {
                        // Successful
                        Bundle bundle = new Bundle();
                        bundle.putString("response", result);
                        Message msg = new Message();
                        msg.setData(bundle);
                        msg.what = 2;
                        // what 2 sends the body to the banner parser, which expects a JSON array.
                        handler.sendMessage(msg);
                    } else {
                        // Campaign data not successfully retrieved.
                        handler.sendEmptyMessage(3);
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            String message = jsonObject.getString("error_description");
                            logData.putString("status", "failed");
                            logData.putString("response", message);
                            logData.putString("time_taken", ApiUtils.getElapsedTime(startTime));
                        } catch (Exception e) {
                            e.printStackTrace();
                            logData.putString("status", "failed");
                            logData.putString("response", result);
                            logData.putString("time_taken", ApiUtils.getElapsedTime(startTime));
                        }
                    }
                }
            });
        } catch (Exception e) {
            // Campaign data not retrieved
            e.printStackTrace();
            // Exceptions from building the URL, the signature or the request also end in message
            // 3, so the banner shimmer does not stay up.
            handler.sendEmptyMessage(3);
            logData.putString("status", "failed");
            logData.putString("response", "json_construction_error");
            logData.putString("time_taken", ApiUtils.getElapsedTime(startTime));
        }
    }
}
