/*
 * Shows news articles as swipeable pages in a ViewPager, each page combining a WebView of the
 * article description with its image, like and share counters and arrow buttons. The article list
 * either arrives as JSON in the launching intent or, when opened from an outside link, is fetched
 * over the network and passed to the main-thread handler as message 0, which keeps only the
 * requested id. Like, share and page-select actions first fetch an access token from TokenManager,
 * then send a GET to the article endpoint with a type of like, share or visit. Sharing is a chain
 * of handler messages: 7 loads the image with Glide, then 8 builds a Branch short link and a
 * chooser with the image, or 9 shares the title as plain text. The adapter, the handler and the
 * network callbacks all share newsList, articleImage and shareText.
 */
package com.dalnoren.dealioandroidapp;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.dalnoren.dealioandroidapp.api.AppUtils;
import com.dalnoren.dealioandroidapp.api.ApiUtils;
import com.dalnoren.dealioandroidapp.api.NewsArticle;
import com.dalnoren.dealioandroidapp.auth.TokenData;
import com.dalnoren.dealioandroidapp.auth.TokenManager;
import com.dalnoren.dealioandroidapp.profile.User;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.transition.Transition;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.LinkProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsDetailActivity extends AppCompatActivity {

    Toolbar toolbar;
    ViewPager viewPager;
    NewsPagerAdapter adapter;
    /**
     * Rebuilt from scratch each time case 8 or 9 of the handler runs. In case 8 the link and
     * suffix are appended later, inside the asynchronous link callback.
     */
    String shareText;
    /**
     * Starts empty, so the adapter reports zero pages until a list is parsed. onCreate replaces
     * the whole list from intent JSON, while case 0 of the handler appends to it.
     */
    List<NewsArticle> newsList = new ArrayList<>();
    /**
     * Set by the Glide target in case 7 and read in case 8, because the message carries only the
     * article JSON. It is never reset to null, so it holds the most recently loaded bitmap.
     */
    Bitmap articleImage = null;

    /**
     * Builds one page per entry of the activity's newsList, read live through getCount. Any change
     * to that list must be followed by notifyDataSetChanged on the main thread before the pager
     * sees it.
     */
    private class NewsPagerAdapter extends PagerAdapter {
        Context context;
        LayoutInflater inflater;
        public NewsPagerAdapter(Context context) {
            this.context = context;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return newsList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The key returned from instantiateItem is the inflated page view itself, so an
            // identity comparison is enough to match a view to its key.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // This is the same object held in newsList, so the like and share counter changes
            // below also update the list entry.
            final NewsArticle article = newsList.get(position);
            // The JSON snapshot is taken when the page is built, so it carries the counts as they
            // were at that moment. The share click sends this snapshot, not the article after
            // later updates.
            final String articleJson = new Gson().toJson(article);

            // attachToRoot is false because the view is added to the container explicitly just
            // before it is returned.
            View itemView = inflater.inflate(R.layout.item_viewpager_horoscope_and_news_activity, container, false);
            WebView webView;
            ImageView imageView;
            TextView likes, share;
            LinearLayout llLikes, llShare;
            ImageView likeImage;
            ImageView leftArrow, rightArrow;

            webView = (WebView) itemView.findViewById(R.id.webView_description);
            imageView = (ImageView) itemView.findViewById(R.id.imageView);
            likes = (TextView) itemView.findViewById(R.id.textView_likes);
            share = (TextView) itemView.findViewById(R.id.textView_shares);
            llLikes = (LinearLayout) itemView.findViewById(R.id.ll_likes);
            llShare = (LinearLayout) itemView.findViewById(R.id.ll_shares);
            likeImage = (ImageView) itemView.findViewById(R.id.imageView_like);
            leftArrow = (ImageView) itemView.findViewById(R.id.left_arrow);
            rightArrow = (ImageView) itemView.findViewById(R.id.right_arrow);

            // The first page hides the left arrow and the last hides the right one. For example,
            // with three articles, position 0 shows only the right arrow, 1 shows both, and 2
            // shows only the left.
            if(position == 0) {
                leftArrow.setVisibility(View.GONE);
                rightArrow.setVisibility(View.VISIBLE);
            } else if(position == newsList.size() - 1) {
                leftArrow.setVisibility(View.VISIBLE);
                rightArrow.setVisibility(View.GONE);
            } else {
                leftArrow.setVisibility(View.VISIBLE);
                rightArrow.setVisibility(View.VISIBLE);
            }
            // A single article is both first and last, and the chain above took the position 0
            // branch and left the right arrow visible, so this check hides both.
            if(newsList.size() == 1) {
                leftArrow.setVisibility(View.GONE);
                rightArrow.setVisibility(View.GONE);
            }
            leftArrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Steps from the pager's current item, not from the position captured for this
                    // page. ViewPager clamps an index outside 0 to count minus one.
                    viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
                }
            });
            rightArrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                }
            });

            // Glide loads the image asynchronously, so the page is returned before the picture
            // appears.
            Glide.with(context).load(article.imageUrl).into(imageView);
            // likes and shares are kept as strings and shown as they are; the click handlers below
            // parse them as integers.
            likes.setText(article.likes);
            share.setText(article.shares);

            // The like icon reflects isLiked only for logged-in users; anyone else sees the
            // layout's default icon. A value of "1" in any case means liked.
            if(User.getInstance().isUserLoggedIn()) {
                if (article.isLiked.equalsIgnoreCase("1")) {
                    likeImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_like_red_deals));
                } else {
                    likeImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_like_grey_deals));
                }
            }

            llLikes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Guests get a toast and no counter or server change.
                    if(!User.getInstance().isUserLoggedIn()) {
                        Toast.makeText(NewsDetailActivity.this, "You have to register / login to access this feature", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Liking is one-way: taps on an already liked article do nothing. The count is
                    // raised locally before the server call, so "12" becomes "13". parseInt throws
                    // NumberFormatException if likes is not a plain decimal string.
                    if(!article.isLiked.equalsIgnoreCase("1")) {
                        article.isLiked = "1";
                        int likesCount = Integer.parseInt(article.likes) + 1;
                        article.likes = String.valueOf(likesCount);
                        likes.setText(article.likes);

                        likeImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_like_red_1));
                        // The server is told only after a token is obtained. On token failure
                        // nothing is sent, but the local count and icon stay changed.
                        TokenManager.getInstance(getApplicationContext()).getToken(new TokenManager.TokenCallback() {
                            @Override
                            public void onSuccess(TokenData tokenData) {
                                String accessToken = tokenData.getAccessToken();
                                recordLike(accessToken, article);
                            }
                            @Override
                            public void onFailure(String error) {}
                        });
                    }
                }
            });

            llShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!User.getInstance().isUserLoggedIn()) {
                        Toast.makeText(NewsDetailActivity.this, "You have to register / login to access this feature", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Unlike the like button, every tap raises the local share count, so "4"
                    // becomes "5" and then "6" on a second tap.
                    int sharesCount = Integer.parseInt(article.shares) + 1;
                    article.shares = String.valueOf(sharesCount);
                    share.setText(article.shares);

                    // The page-time JSON snapshot goes to the handler as message 7, which loads
                    // the image and starts the share chain on the main thread.
                    Bundle bundle = new Bundle();
                    bundle.putString("news",articleJson);
                    Message message = new Message();
                    message.setData(bundle);
                    message.what = 7;
                    handler.sendMessage(message);
                }
            });

            // A transparent background lets the page layout show behind the rendered description.
            webView.setBackgroundColor(Color.TRANSPARENT);
            WebSettings webSettings = webView.getSettings();
            // JavaScript and DOM storage are enabled so scripts embedded in the description markup
            // can run.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setPluginState(WebSettings.PluginState.ON);
            // Pinch zoom stays active while the on-screen zoom buttons are hidden.
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(false);
            webView.setVerticalScrollBarEnabled(false);
            webView.setHorizontalScrollBarEnabled(false);
            // ArticleWebViewClient claims every URL, so links inside the description do not
            // navigate the page.
            webView.setWebViewClient(new ArticleWebViewClient());
            webView.setWebChromeClient(new WebChromeClient());
            // The article description is inserted into the page markup unescaped, so its own HTML
            // tags render as content. The inline style stretches images to full width and sets the
            // paragraph size and spacing. The markup is loaded as is, not as a URL-encoded data URL
            // that a '#' or '%' in it would cut.
            String htmlContent = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\"><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /></head><body style=\"border:0px;margin:0px;text-align:justify;\"><style type = text/css>img {width:100%!important;margin-bottom:16px;}p { font-size:18px!important; margin:0 0 24px 0;}</style>"+article.description+"</body></html>";
            webView.loadDataWithBaseURL(null, htmlContent, "text/html", "utf-8", null);
            // Adding the page to the container is the adapter's job under the PagerAdapter
            // contract. The returned view then becomes the key that isViewFromObject matches.
            container.addView(itemView);
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object is the view returned from instantiateItem, so it can be removed directly.
            container.removeView((View) object);
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Causes adapter to recreate all pages when
            // notifyDataSetChanged is called
            return POSITION_NONE;
        }
    }

    /**
     * Both overloads return true, which tells the WebView the host has handled the URL, so no link
     * or redirect in a description loads. The request-based overload is used on newer platform
     * levels and the string one on older ones.
     */
    private class ArticleWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return true;
        }

        /**
         * The page lifecycle overrides only delegate to the base class and add no behaviour.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }

    // 0: article list loaded, 1: refresh pages, 7: load image to share,
    // 8: share with image, 9: share text only
    public Handler handler = new Handler(new Handler.Callback() {
        // The handler is built without an explicit Looper, so it uses the looper of the thread
        // that creates the activity, the main thread. OkHttp and Glide callbacks post here to get
        // UI work and startActivity onto that thread. Every message is reported as handled.
        @Override
        public boolean handleMessage(Message msg) {
            switch(msg.what) {
                case 0:
                    // Message 0 comes from loadArticle and carries the requested article id and
                    // the raw response body.
                    Bundle bundle = msg.getData();
                    String articleId = bundle.getString("id");
                    String response = bundle.getString("response");

                    try {
                        // The response must be a JSON array whose element at index 1 is the array
                        // of article objects; index 0 is not read. A one-element array makes
                        // getJSONArray(1) throw, and the catch below absorbs it.
                        JSONArray rawResponse = new JSONArray(response);
                        if (rawResponse.length() > 0) {
                            JSONArray arrResponse = rawResponse.getJSONArray(1);
                            for (int i = 0; i < arrResponse.length(); i++) {
                                JSONObject element = arrResponse.getJSONObject(i);
                                // Only entries whose category is news and whose id equals the
                                // requested one, both ignoring case, are kept, and every match is
                                // appended. For example, with id "5", an entry {id "5", category
                                // "News"} is added and one with id "6" is skipped.
                                if (element.getString("category").equalsIgnoreCase("news")
                                && element.getString("id").equalsIgnoreCase(articleId)) {
                                    // getString throws JSONException when a key is missing, which
                                    // ends the loop and keeps the articles added so far.
                                    String id=element.getString("id");
                                    String category=element.getString("category");
                                    String title=element.getString("title");
                                    String source=element.getString("source");
                                    String address=element.getString("address");
                                    String imageUrl=element.getString("image");
                                    String imageUrl2=element.getString("image2");
                                    String description=element.getString("description");
                                    String startDate=element.getString("start_date");
                                    String endDate=element.getString("end_date");
                                    String featured=element.getString("featured");
                                    String likes=element.getString("likes");
                                    String shares=element.getString("shares");
                                    String isLiked=element.getString("is_like");
                                    String sharesStatus = element.getString("is_share");
                                    String dateAdded=element.getString("dateAdded");

                                    // The arguments must follow the NewsArticle constructor's
                                    // order; image2 sits between image and description.
                                    NewsArticle newsArticle = new NewsArticle(
                                            id, category, title, source, address, imageUrl,
                                            imageUrl2, description, startDate, endDate, featured,
                                            likes, shares, isLiked, sharesStatus, dateAdded
                                    );
                                    newsList.add(newsArticle);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // The refresh happens in finally, so even after a parse failure the pager
                        // shows whatever was added, possibly nothing.
                        adapter.notifyDataSetChanged();
                    }
                    break;
                case 1:
                    // Message 1 comes from a failed fetch. It redraws with the unchanged list,
                    // which in outside-link mode is still empty.
                    adapter.notifyDataSetChanged();
                    break;
                case 7:
                    Bundle bundleNewsSharing = msg.getData();
                    // Without the news key the whole case is skipped, so neither an image load nor
                    // a share record happens.
                    if(bundleNewsSharing!=null && bundleNewsSharing.containsKey("news")){
                        final String strNews=bundleNewsSharing.getString("news");
                        // The article is rebuilt from the snapshot JSON, so it carries the id,
                        // title and image URL as they were when the page was built.
                        final NewsArticle newsArticle=new Gson().fromJson(strNews,NewsArticle.class);
                        // The 300 by 300 values are passed to the target shown here. Only one
                        // outcome runs per request. The failure path posts 9 and the success
                        // path stores the bitmap and posts 8.
                        Glide.with(getApplicationContext()).asBitmap().load(newsArticle.imageUrl).into(new com.bumptech.glide.request.target.CustomTarget<Bitmap>(300, 300) {
                            @Override
                            public void onLoadCleared(Drawable placeholder) {
                                Bundle bundleNews=new Bundle();
                                bundleNews.putString("news",strNews);
                                Message msg= new Message();
                                msg.setData(bundleNews);
                                msg.what=9;
                                handler.sendMessage(msg);
                            }

                            @Override
                            public void onLoadFailed(Drawable errorDrawable) {
                                // A failed load goes through onLoadCleared, so failure and
                                // clearing share one text-only path.
                                onLoadCleared(errorDrawable);
                            }

                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                // The bitmap is stored before message 8 is posted, since case 8
                                // reads it from this field rather than from the message.
                                articleImage = resource;
                                Bundle bundleNewsSecond=new Bundle();
                                bundleNewsSecond.putString("news",strNews);
                                Message msgSecond= new Message();
                                msgSecond.setData(bundleNewsSecond);
                                msgSecond.what=8;
                                handler.sendMessage(msgSecond);
                            }

                        });
                        // The share is recorded in parallel with the image load, whichever share
                        // path follows, and before any chooser is shown.
                        TokenManager.getInstance(NewsDetailActivity.this.getApplicationContext()).getToken(new TokenManager.TokenCallback() {
                            @Override
                            public void onSuccess(TokenData tokenData) {
                                String accessToken = tokenData.getAccessToken();
                                recordShare(accessToken, newsArticle);
                            }

                            @Override
                            public void onFailure(String error) {

                            }
                        });
                    }

                    break;
                case 8:
                    Bundle bundleNews = msg.getData();
                    if(bundleNews!=null && bundleNews.containsKey("news")){
                        String strNews = bundleNews.getString("news");
                        final NewsArticle sharedArticle = new Gson().fromJson(strNews, NewsArticle.class);
                        // The Branch object describes the link preview with a fixed title and
                        // description plus the article image, marked for public indexing.
                        BranchUniversalObject buo = new BranchUniversalObject()
                                .setTitle("Deal.io")
                                .setContentDescription("Hot News")
                                .setContentImageUrl(sharedArticle.imageUrl)
                                .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                                .setLocalIndexMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC);

                        // The control parameters put the article id and a news target into the
                        // link data.
                        LinkProperties lp = new LinkProperties()
                                .addControlParameter("look_at", sharedArticle.id)
                                .addControlParameter("nav_to", "news");

                        // Only the heading and title are set here; the link or fallback address is
                        // appended once generateShortUrl reports back.
                        shareText = "Check out this news"+"\n";
                        shareText += sharedArticle.title+"\n";

                        buo.generateShortUrl(NewsDetailActivity.this, lp, new Branch.BranchLinkCreateListener() {
                            @Override
                            public void onLinkCreate(String url, BranchError error) {
                                if (error == null) {
                                    shareText += url;
                                    shareText += " on DealIO";

                                    // Everything on the success branch, including the chooser,
                                    // runs only when a bitmap has been stored.
                                    if (articleImage != null) {
                                        try {
                                            // The millisecond timestamp gives each share its own
                                            // file, so an earlier image is not overwritten.
                                            String timestamp = String.valueOf(System.currentTimeMillis());
                                            // Files go under the cache directory's images folder.
                                            // FileProvider.getUriForFile throws
                                            // IllegalArgumentException unless the provider with
                                            // this authority exposes that path, and the catch
                                            // below handles it.
                                            File folder = new File(getCacheDir(), "images");
                                            folder.mkdirs();
                                            FileOutputStream fos = new FileOutputStream(folder + "/image_" + timestamp + ".png");
                                            articleImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                            fos.close();

                                            // Rebuilds the path of the file written just above, so
                                            // the URI points to the same PNG.
                                            File imagePath = new File(getCacheDir(), "images");
                                            File newFile = new File(imagePath, "/image_" + timestamp + ".png");
                                            Uri contentUri = FileProvider.getUriForFile(NewsDetailActivity.this, "com.dalnoren.dealioandroidapp.fileprovider", newFile);

                                            if(contentUri!=null) {
                                                Intent shareIntent = new Intent();
                                                shareIntent.setAction(Intent.ACTION_SEND);
                                                // The read grant lets the receiving app open the
                                                // content URI, which it could not read otherwise.
                                                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                // The type comes from the provider, which resolves
                                                // it from the .png name.
                                                shareIntent.setType(getContentResolver().getType(contentUri));
                                                shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                                startActivity(Intent.createChooser(shareIntent, "Choose an app"));
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Intent intent = new Intent();
                                            intent.setAction(Intent.ACTION_SEND);
                                            intent.setType("text/plain");
                                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                                            startActivity(Intent.createChooser(intent, "Choose an app"));
                                        }
                                    }
                                } else {
                                    // When link creation fails, a fixed fallback address takes the
                                    // link's place and the share goes out as text only.
                                    shareText += "http://www.newsportal.example/";
                                    shareText += " on DealIO";

                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                                    startActivity(Intent.createChooser(intent, "Choose an app"));
                                }
                            }
                        });
                    }

                    break;

                case 9:
                    Bundle bundleNewsThird = msg.getData();
                    // Message 9 comes from the Glide target when the image cannot be used.
                    if(bundleNewsThird!=null && bundleNewsThird.containsKey("news")){
                        String strNews = bundleNewsThird.getString("news");
                        NewsArticle news = new Gson().fromJson(strNews, NewsArticle.class);

                        // The text-only path carries the heading and title but no link.
                        shareText = "Check out this news"+"\n";
                        shareText += news.title+"\n";

                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        startActivity(Intent.createChooser(shareIntent, "Choose an app"));
                    }

                    break;
            }
            return true;
        }
    });

    /**
     * Every parameter travels in the query string of a GET. The referral code and email pass
     * through Uri.encode, while the token and article id are appended as they are.
     */
    public void recordVisit(String token, String id){
        String apiUrl=DealIOApp.getBaseUrl()+"api/Article/list?category=news&access_token="+token+"&form_action=likes_update&referral_code="+Uri.encode(User.getInstance().getReferral_code())+"&article_id="+id+"&email="+Uri.encode(User.getInstance().getEmail())+"&type=visit";
        OkHttpClient client;
        client = ApiUtils.createHttpClient();
        Request.Builder builder = new Request.Builder();
        builder.addHeader("Content-Type", "application/json");
        // A fresh signature header is built for each request by AppUtils.buildSignedRequest.
        builder.addHeader("api_signature", AppUtils.buildSignedRequest(getApplicationContext()));
        builder.url(apiUrl);
        builder.get();
        Request request = builder.build();
        Call call = client.newCall(request);

        // OkHttp runs the callbacks on its own thread. They only log, so the outcome changes
        // nothing on screen and needs no handoff to the main thread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                Log.d("DealIO", "Exception: "+e.getLocalizedMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if(response.isSuccessful()) {
                    Log.d("DealIO", "Response Successful");
                } else {
                    Log.d("DealIO", "Response Failed");
                }
            }
        });
    }

    /**
     * Same request as recordVisit except that it takes the whole article and sends type like. The
     * counter shown on the page was already raised before this call.
     */
    public void recordLike(String token, NewsArticle article){
        String apiUrl=DealIOApp.getBaseUrl()+"api/Article/list?category=news&access_token="+token+"&form_action=likes_update&referral_code="+Uri.encode(User.getInstance().getReferral_code())+"&article_id="+article.id+"&email="+Uri.encode(User.getInstance().getEmail())+"&type=like";
        OkHttpClient client;
        client = ApiUtils.createHttpClient();
        Request.Builder builder = new Request.Builder();
        builder.addHeader("Content-Type", "application/json");
        builder.addHeader("api_signature", AppUtils.buildSignedRequest(getApplicationContext()));
        builder.url(apiUrl);
        builder.get();
        Request request = builder.build();
        Call call = client.newCall(request);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                Log.d("DealIO", "Exception: "+e.getLocalizedMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if(response.isSuccessful()) {
                    Log.d("DealIO", "Response Successful");
                } else {
                    Log.d("DealIO", "Response Failed");
                }
            }
        });
    }

    /**
     * Same request again with type share, sent from case 7 of the handler once a token is
     * available.
     */
    public void recordShare(String token, NewsArticle article){
        String apiUrl=DealIOApp.getBaseUrl()+"api/Article/list?category=news&access_token="+token+"&form_action=likes_update&referral_code="+Uri.encode(User.getInstance().getReferral_code())+"&article_id="+article.id+"&email="+Uri.encode(User.getInstance().getEmail())+"&type=share";
        OkHttpClient client;
        client = ApiUtils.createHttpClient();
        Request.Builder builder = new Request.Builder();
        builder.addHeader("Content-Type", "application/json");
        builder.addHeader("api_signature", AppUtils.buildSignedRequest(getApplicationContext()));
        builder.url(apiUrl);
        builder.get();
        Request request = builder.build();
        Call call = client.newCall(request);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                Log.d("DealIO", "Exception: "+e.getLocalizedMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if(response.isSuccessful()) {
                    Log.d("DealIO", "Response Successful");
                } else {
                    Log.d("DealIO", "Response Failed");
                }
            }
        });
    }

    /**
     * Set in onCreate from the intent extras and read by both back and up navigation.
     */
    boolean fromOutsideLink = false;

    @Override
    public void onBackPressed() {
        // When opened from an outside link, the dashboard is started before this activity
        // finishes, so going back lands on the dashboard.
        if(fromOutsideLink) {
            startActivity(new Intent(NewsDetailActivity.this, DashboardActivity.class));
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_detail);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The up arrow is handled in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        viewPager = (ViewPager) findViewById(R.id.viewPager_news);
        // A limit of two keeps two pages alive on each side of the current one, so up to five
        // WebViews exist at once.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setClipToPadding(false);
        adapter = new NewsPagerAdapter(NewsDetailActivity.this);
        viewPager.setAdapter(adapter);

        Bundle extras = getIntent().getExtras();
        if(extras!=null) {
            // The mere presence of the key, whatever its value, selects outside-link mode, where
            // the list is fetched by article id.
            if(extras.containsKey("isFromOutsideLink")) {
                fromOutsideLink = true;

                String articleId = extras.getString("article_id");
                loadArticle(articleId);
            } else {
                fromOutsideLink = false;

                String news=extras.getString("news");
                int position = extras.getInt("position");
                // Replaces newsList with a new list parsed from the intent's news JSON. The Guava
                // TypeToken supplies the generic List type for Gson.
                newsList =new Gson().fromJson(news,new TypeToken<List<NewsArticle>>(){}.getType());
                if(newsList!=null && newsList.size()>0) {
                    adapter.notifyDataSetChanged();
                    // The current item is set after the refresh so that the position falls within
                    // the new page count. For example, position 3 of five opens the fourth
                    // article.
                    viewPager.setCurrentItem(position);
                } else {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        // The listener is added after the initial setCurrentItem, so that first selection does not
        // reach it. Visits are recorded for later page changes.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            @Override
            public void onPageSelected(int position) {
                // The article is read from the current list at selection time.
                final NewsArticle article = newsList.get(position);
                // A visit is recorded only for logged-in users, and only after a token is
                // obtained.
                if(User.getInstance().isUserLoggedIn()) {
                    TokenManager.getInstance(NewsDetailActivity.this.getApplicationContext()).getToken(new TokenManager.TokenCallback() {
                        @Override
                        public void onSuccess(TokenData tokenData) {
                            String accessToken = tokenData.getAccessToken();
                            recordVisit(accessToken, article.id);
                        }

                        @Override
                        public void onFailure(String error) {

                        }
                    });
                }
            }
            @Override
            public void onPageScrollStateChanged(int state) {}
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Up mirrors back: in outside-link mode the dashboard opens first, then this activity
            // finishes.
            if(fromOutsideLink) {
                startActivity(new Intent(NewsDetailActivity.this, DashboardActivity.class));
            }
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches the whole news list with no token or signature header and hands the raw body to the
     * handler as message 0 for filtering by id. Network failure or an unsuccessful status sends
     * message 1.
     */
    private void loadArticle(final String articleId) {
        String apiUrl= DealIOApp.getBaseUrl()+"api/Article/list?type=news";
        OkHttpClient client;
        client = ApiUtils.createHttpClient();
        Request.Builder builder = new Request.Builder();
        builder.url(apiUrl);
        builder.get();
        Request request = builder.build();
        Call call = client.newCall(request);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                // This callback runs on an OkHttp thread, so the refresh is posted to the
                // main-thread handler instead of touching the adapter here.
                handler.sendEmptyMessage(1);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read before the status check, and string() consumes it, so it can be
                // read only once.
                final String strResponse = response.body().string();
                if(response.isSuccessful()) {
                    Bundle bundle = new Bundle();
                    bundle.putString("id", articleId);
                    bundle.putString("response",strResponse);
                    Message message = new Message();
                    message.setData(bundle);
                    // The requested id travels with the body so the handler can keep only the
                    // matching article.
                    message.what = 0;
                    handler.sendMessage(message);
                } else {
                    handler.sendEmptyMessage(1);
                }
            }
        });
    }
}
