/*
 * Hosts the five dashboard tabs and serves as the callback target for their fragments. All five
 * tab fragments are added once into one container, and tab selection hides one and shows another
 * rather than replacing it. Taps on the home tiles and the toolbar menu start the matching
 * screens. Screens that need a signed-in user go through a sign-in dialog when the user is a
 * guest. A redemption takes two calls to onRedeemClicked, joined by the profileRefreshed flag: the
 * first refreshes the profile for PointsFragment, and the second opens the vouchers.
 */
package com.dalnoren.dealioandroidapp;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.twitter.sdk.android.core.TwitterCore;
import com.dalnoren.dealioandroidapp.auth.AppPreferences;
import com.dalnoren.dealioandroidapp.auth.TokenData;
import com.dalnoren.dealioandroidapp.auth.TokenManager;
import com.dalnoren.dealioandroidapp.network.client.ApiRequest;
import com.dalnoren.dealioandroidapp.profile.User;

import java.util.Arrays;

/**
 * The host of the home, bookmarks, invite, points and profile fragments, one tab each. It opens
 * the screens behind the home tiles and the toolbar menu, and does what the fragments ask of their
 * host: sign in, refresh the points on home, refresh the profile before a redemption, a progress
 * card, the profile's Save action, the language, sign out and the profile's links.
 */
public class DashboardActivity extends AppCompatActivity implements HomeFragment.HomeListener,
        BookmarksFragment.Listener, PointsFragment.PointsListener, ProfileFragment.ProfileListener {

    Toolbar toolbar;
    TabLayout tabLayout;
    CardView progressCard;

    HomeFragment homeFragment;
    BookmarksFragment bookmarksFragment;
    InviteFragment inviteFragment;
    PointsFragment pointsFragment;
    ProfileFragment profileFragment;
    /**
     * Indexed by tab position, so its order must match the order the tabs are added in onCreate: 0
     * home, 1 bookmarks, 2 invite, 3 points, 4 profile.
     */
    Fragment[] tabFragments;
    /**
     * The fragment now shown, which the next tab selection hides. onTabSelected compares against
     * it to ignore a selection of the tab already showing.
     */
    Fragment currentFragment;

    // While true the toolbar shows Save, which saves the profile.
    boolean editing = false;
    // Set when the profile has been refreshed for a redemption. PointsFragment stores that profile
    // (message 4) and calls onRedeemClicked again, which then opens the vouchers.
    boolean profileRefreshed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, DashboardActivity.class.getSimpleName());
        mFirebaseAnalytics.logEvent("android_screen_view", bundle);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        progressCard = (CardView) findViewById(R.id.cardView_progress);
        progressCard.setVisibility(View.GONE);

        // All five fragments stay added, the current one shown, so that the points load at once
        // and reach the home tab. A recreated screen gets its fragments back from the manager.
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Fragments are created and added only on a fresh start. After recreation the manager has
        // restored them already, and adding new ones would put a second set into the container.
        if (savedInstanceState == null) {
            homeFragment = new HomeFragment();
            bookmarksFragment = new BookmarksFragment();
            inviteFragment = new InviteFragment();
            pointsFragment = new PointsFragment();
            profileFragment = new ProfileFragment();
            fragmentManager.beginTransaction()
                    .add(R.id.container, homeFragment, "home")
                    .add(R.id.container, bookmarksFragment, "bookmarks")
                    .add(R.id.container, inviteFragment, "invite")
                    .add(R.id.container, pointsFragment, "points")
                    .add(R.id.container, profileFragment, "profile")
                    .hide(bookmarksFragment)
                    .hide(inviteFragment)
                    .hide(pointsFragment)
                    .hide(profileFragment)
                    .commit();
        } else {
            homeFragment = (HomeFragment) fragmentManager.findFragmentByTag("home");
            bookmarksFragment = (BookmarksFragment) fragmentManager.findFragmentByTag("bookmarks");
            inviteFragment = (InviteFragment) fragmentManager.findFragmentByTag("invite");
            pointsFragment = (PointsFragment) fragmentManager.findFragmentByTag("points");
            profileFragment = (ProfileFragment) fragmentManager.findFragmentByTag("profile");
        }
        // Built after both branches, so it holds either the new fragments or the restored ones
        // looked up by tag.
        tabFragments = new Fragment[]{homeFragment, bookmarksFragment, inviteFragment, pointsFragment, profileFragment};

        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.dashboard_tab_home));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.dashboard_tab_bookmarks));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.dashboard_tab_invite));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.dashboard_tab_points));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.dashboard_tab_profile));
        // Defaults to home; on a fresh start every fragment but home is hidden.
        currentFragment = homeFragment;
        // On recreation, the restored fragment that is not hidden decides the selected tab. For
        // example, if the profile was showing, i = 4 and tab 4 is selected.
        if (savedInstanceState != null) {
            for (int i = 0; i < tabFragments.length; i++) {
                if (!tabFragments[i].isHidden()) {
                    currentFragment = tabFragments[i];
                    tabLayout.getTabAt(i).select();
                }
            }
        }
        // The listener is added only after the restored tab is selected, so that selection does
        // not run the detach, attach and show steps below.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Fragment fragment = tabFragments[tab.getPosition()];
                // Also stops the re-entry caused by selecting the current tab again for a guest.
                // That call lands here with the current fragment and returns.
                if (fragment == currentFragment) {
                    return;
                }
                // Positions above 1 are invite (2), points (3) and profile (4); home and bookmarks
                // stay open to guests.
                if (tab.getPosition() > 1 && !User.getInstance().isUserLoggedIn()) {
                    // Invite, points and profile are the user's own: a guest is asked to sign in
                    // and stays on his tab
                    onLoginRequested();
                    // The current fragment's index is its tab position. Selecting that tab fires
                    // this listener again, and it returns at the check above.
                    tabLayout.getTabAt(Arrays.asList(tabFragments).indexOf(currentFragment)).select();
                    return;
                }
                // The tabs read the user, the language and the totals when their views are made:
                // make each anew when it is shown, but the profile, which changes only through itself
                // and keeps an open edit. A user's home takes the points PointsFragment stored.
                if (fragment != profileFragment) {
                    // commitNow runs the detach and then the attach at once, so the fragment's
                    // view is rebuilt before the hide/show transaction below shows it.
                    getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
                    getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
                }
                getSupportFragmentManager().beginTransaction()
                        .hide(currentFragment)
                        .show(fragment)
                        .commit();
                currentFragment = fragment;
                // Guests skip the refresh; a signed-in user's home shows the points PointsFragment
                // stored.
                if (fragment == homeFragment && User.getInstance().isUserLoggedIn()) {
                    homeFragment.refreshPoints();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * ProfileFragment asks for the camera and storage through this activity (request code 1), so
     * the answer is handed on to it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every result is passed on, whatever its request code.
        profileFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_dashboard, menu);
        // Runs again after setEditing calls invalidateOptionsMenu, so Save shows only while the
        // profile is being edited.
        menu.findItem(R.id.action_save).setVisible(editing);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_save) {
            profileFragment.saveProfile();
        } else if (id == R.id.action_learn) {
            startForUser(LearnActivity.class);
        } else if (id == R.id.action_laugh) {
            startForUser(LaughActivity.class);
        } else if (id == R.id.action_stream) {
            startActivity(new Intent(this, StreamActivity.class));
        } else if (id == R.id.action_winners) {
            startActivity(new Intent(this, Winners_v2_Activity.class));
        } else if (id == R.id.action_how_to_redeem) {
            startActivity(new Intent(this, RedeemActivity.class));
        }
        // The superclass call still runs after an item is handled, and for items not listed here.
        return super.onOptionsItemSelected(item);
    }

    // ******** HomeFragment.HomeListener: tile ids are deal types 1 to 6, then updates and news ********

    @Override
    public void onTile1Selected() {
        // Deal types 2 and 3 open the screens that load the current deal of the month or week
        // through CampaignActivity.
        startActivity(new Intent(this, DealsActivity.class));
    }

    @Override
    public void onTile2Selected() {
        startActivity(new Intent(this, DealOfTheMonthActivity.class));
    }

    @Override
    public void onTile3Selected() {
        startActivity(new Intent(this, DealOfTheWeekActivity.class));
    }

    @Override
    public void onTile4Selected() {
        // Loyalty needs a user, so it goes through startForUser, unlike the other tiles.
        startForUser(LoyaltyActivity.class);
    }

    @Override
    public void onTile5Selected() {
        startActivity(new Intent(this, EarnActivity.class));
    }

    @Override
    public void onTile6Selected() {
        startActivity(new Intent(this, WinActivity.class));
    }

    @Override
    public void onTile7Selected() {
        startActivity(new Intent(this, UpdatesActivity.class));
    }

    @Override
    public void onTile8Selected() {
        startActivity(new Intent(this, NewsActivity.class));
    }

    /**
     * Loyalty, Learn and Laugh load with the user's token: a guest is asked to sign in instead.
     */
    private void startForUser(Class<?> screen) {
        // Guests get the sign-in dialog and no screen is started.
        if (User.getInstance().isUserLoggedIn()) {
            startActivity(new Intent(this, screen));
        } else {
            onLoginRequested();
        }
    }

    /**
     * Sign in or sign up through SplashActivity, whose "from_popup" 0 opens sign in and 1 sign up.
     */
    @Override
    public void onLoginRequested() {
        // The dialog has two buttons: the positive one signs in and the negative one signs up.
        // Both dismiss the dialog before starting SplashActivity.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dashboard_login_title);
        builder.setMessage(R.string.dashboard_login_message);
        builder.setPositiveButton(R.string.sign_in, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startActivity(new Intent(DashboardActivity.this, SplashActivity.class).putExtra("from_popup", 0));
            }
        });
        builder.setNegativeButton(R.string.sign_up, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startActivity(new Intent(DashboardActivity.this, SplashActivity.class).putExtra("from_popup", 1));
            }
        });
        builder.create().show();
    }

    // ******** PointsFragment.PointsListener ********

    @Override
    public void onPointsLoaded() {
        // Called by PointsFragment once its points are loaded, so the home tab shows them even
        // while it is the visible tab.
        homeFragment.refreshPoints();
    }

    /**
     * From the redeem button: refreshes the profile and posts it to PointsFragment (message 4, or 5
     * on failure). PointsFragment stores it and calls this again, which opens the vouchers.
     */
    @Override
    public void onRedeemClicked() {
        // On the second call the flag is cleared first, so the next tap on redeem refreshes the
        // profile again before it opens the vouchers.
        if (profileRefreshed) {
            profileRefreshed = false;
            startActivity(new Intent(this, RedemptionActivity.class));
        } else {
            // The progress card stays up and blocks touches during the token and profile requests.
            // Both the success path and the failure path report only to PointsFragment's handler.
            showProgress();
            TokenManager.getInstance(getApplicationContext()).getToken(new TokenManager.TokenCallback() {
                @Override
                public void onSuccess(TokenData tokenData) {
                    fetchProfile(tokenData.getAccessToken());
                }

                @Override
                public void onFailure(String error) {
                    // Without a token no profile request is sent, and PointsFragment gets the same
                    // failure message 5 as for a failed request.
                    pointsFragment.handler.sendEmptyMessage(5);
                }
            });
        }
    }

    /**
     * Requests the current profile with a fresh access token and the user's encoded email.
     */
    private void fetchProfile(String accessToken) {
        String url = DealIOApp.getBaseUrl() + "api/profile/?access_token=" + accessToken +
                "&email=" + Uri.encode(User.getInstance().getEmail()) + "&app=1";

        // Users whose register type is not "custom" also send their id as uid.
        if (!User.getInstance().getRegister_type().equalsIgnoreCase("custom")) {
            url += "&uid=" + User.getInstance().getId();
        }

        Bundle request = new Bundle();
        request.putString("method", "get");
        request.putString("url", url);
        ApiRequest.send(getApplicationContext(), request, true, null, null, new ApiRequest.ResponseCallback() {
            @Override
            public void onSuccess(Bundle data) {
                // The flag is set before the message is posted, so the onRedeemClicked call that
                // PointsFragment makes after message 4 finds it true and opens the vouchers.
                profileRefreshed = true;
                Bundle bundle = new Bundle();
                bundle.putString("response", data.getString("response"));
                Message msg = new Message();
                msg.setData(bundle);
                msg.what = 4;
                // The raw response body goes under "response" for PointsFragment to parse and
                // store.
                pointsFragment.handler.sendMessage(msg);
            }

            @Override
            public void onFailure(Bundle data) {
                pointsFragment.handler.sendEmptyMessage(5);
            }

            @Override
            public void onError(Bundle data) {
                pointsFragment.handler.sendEmptyMessage(5);
            }
        });
    }

    // ******** Progress card (PointsListener.hideProgress, ProfileListener.showProgress/hideProgress2) ********

    @Override
    public void showProgress() {
        // FLAG_NOT_TOUCHABLE makes the whole window ignore touches until hideProgress clears it,
        // so no other action can start while a request runs.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressCard.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgress() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        progressCard.setVisibility(View.GONE);
    }

    @Override
    public void hideProgress2() {
        // Same effect as hideProgress: the touch block is lifted and the card hidden.
        hideProgress();
    }

    // ******** ProfileFragment.ProfileListener ********

    @Override
    public void setEditing(boolean isEditing) {
        editing = isEditing;
        // Rebuilds the menu through onCreateOptionsMenu, which shows or hides Save from this flag.
        invalidateOptionsMenu();
    }

    /**
     * The language of the deals' names, descriptions and images: "en" or "in" (Bahasa).
     */
    @Override
    public void onChangeLanguageClicked() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.change_language);
        builder.setItems(new CharSequence[]{
                getResources().getString(R.string.dashboard_language_english),
                getResources().getString(R.string.dashboard_language_bahasa)
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Item 1 (Bahasa) stores "in" and item 0 (English) stores "en". bindDeal in
                // CampaignActivity reads this key to pick the deal texts and image, and tabs pick
                // it up when they are shown again.
                new AppPreferences(getApplicationContext()).edit()
                        .putString("device_language", which == 1 ? "in" : "en")
                        .apply();
            }
        });
        builder.create().show();
    }

    @Override
    public void onSignOutConfirmed() {
        // Clears the app's token session and cached user, then signs out of the Facebook, Twitter
        // and Google SDK sessions, so the next sign-in does not reuse any of them.
        TokenManager.getInstance(getApplicationContext()).clearSession();
        User.getInstance().clearUser();
        LoginManager.getInstance().logOut();
        TwitterCore.getInstance().getSessionManager().clearActiveSession();
        GoogleSignIn.getClient(this, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build()).signOut();

        // CLEAR_TOP clears any of this app's screens above an existing SignInActivity in the task,
        // and finish removes the dashboard itself.
        startActivity(new Intent(this, SignInActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    @Override
    public void onTermsClicked() {
        // WebPageActivity reads the page title and address from the "title" and "url" extras.
        startActivity(new Intent(this, WebPageActivity.class)
                .putExtra("title", getResources().getString(R.string.terms))
                .putExtra("url", "https://www.shop-portal.example/terms-conditions/"));
    }

    @Override
    public void onPrivacyClicked() {
        startActivity(new Intent(this, WebPageActivity.class)
                .putExtra("title", getResources().getString(R.string.privacy_policy))
                .putExtra("url", "https://www.shop-portal.example/privacy-policy/"));
    }

    @Override
    public void onFollowUsClicked() {
        // Opened through openOutside, which shows a toast instead of failing when no app can
        // handle the intent.
        openOutside(new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.dashboard_follow_us_url))));
    }

    @Override
    public void onContactUsClicked() {
        // ACTION_SENDTO with a mailto: address is handled only by mail apps.
        openOutside(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getResources().getString(R.string.dashboard_contact_us_email))));
    }

    /**
     * The store page of this app: the market: scheme, or the web page when no store app is there.
     */
    @Override
    public void onRateUsClicked() {
        try {
            // Throws ActivityNotFoundException when no app handles the market: scheme, which sends
            // control to the web address below.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } catch (ActivityNotFoundException anfe) {
            openOutside(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    /**
     * The mail app, where the verification mail is.
     */
    @Override
    public void onVerifyEmailClicked() {
        // Opens the launcher entry of the device's mail app rather than composing a message.
        openOutside(Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_EMAIL));
    }

    /**
     * Starts the intent, or shows a short toast when no app on the device can handle it.
     */
    private void openOutside(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.dashboard_no_app, Toast.LENGTH_SHORT).show();
        }
    }
}
