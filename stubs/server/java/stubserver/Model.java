// Stand-in for the dealio app's backend (the real one is not here): the records of its state.
// Each class mirrors one list of stubs/server/data.json; Gson fills them, field names = JSON keys.
package stubserver;

import java.util.ArrayList;
import java.util.List;

final class Model {

    private Model() {
    }

    /** The whole data file. */
    static class Seed {
        Config config;
        Version version;
        List<Account> accounts = new ArrayList<>();
        List<DealType> deal_types = new ArrayList<>();
        List<Audience> audiences = new ArrayList<>();
        List<Tile> tiles = new ArrayList<>();
        List<Campaign> campaigns = new ArrayList<>();
        List<Article> articles = new ArrayList<>();
        List<Horoscope> horoscopes = new ArrayList<>();
        List<LearnItem> learn = new ArrayList<>();
        List<Winner> winners = new ArrayList<>();
        List<Voucher> vouchers = new ArrayList<>();
        List<Place> places = new ArrayList<>();
        List<Reaction> reactions = new ArrayList<>();
        List<Earning> earnings = new ArrayList<>();
        List<Redemption> redemptions = new ArrayList<>();
    }

    static class Config {
        long access_token_lifetime;
        long refresh_token_lifetime;
        int signup_bonus;
        int referral_bonus;
    }

    /** The app build record of api/version/get/1. */
    static class Version {
        String id;
        String android_name;
        String android_force_logout;
        String android_description;
    }

    /** A user; every field but password is part of the profile the app reads. */
    static class Account {
        String id;
        String email;
        String password;
        String username;
        String firstname;
        String lastname;
        String phone;
        String country_code;
        String dob;
        String smoker;
        String gender;
        String avatar;
        String state;
        String city;
        String street;
        String register_type;
        String referral_code;
        String referred_by;
        String active;
        String email_verified;
        String player_id;
        String adjust_id;
        String user_os;
        String app_version;
        String ip_address;
    }

    /** A deal type (the app's "did"). */
    static class DealType {
        String id;
        String name;
    }

    /** A group of users a campaign gives a bonus to; an empty state means everybody. */
    static class Audience {
        String id;
        String name;
        String state;
    }

    /** A dashboard tile. */
    static class Tile {
        String id;
        String name1;
        String name2;
        String image1;
        String image2;
        String description1;
        String description2;
        String sort_order;
    }

    /** A campaign (deal); action null = a campaign with no action yet. */
    static class Campaign {
        String id;
        List<String> deal_ids = new ArrayList<>();
        String name1;
        String name2;
        String description1;
        String description2;
        String english_potrait;
        String english_ls;
        String bahasa_potrait;
        String bahasa_ls;
        String banner_english;
        String banner_bahasa;
        String redemption_image;
        String vendor;
        boolean upload_enabled;
        String featured;
        String registered_only;
        String start_date;
        String end_date;
        String audience_id;
        Action action;
        String action_completion_url;
        String reward;
        String reward_type;
        String audience_reward;
        String audience_reward_type;
        int likes;
        int shares;
    }

    static class Action {
        String action;
        String action_name;
        String action_link;
        String days;
    }

    /** A news, stream or event article. */
    static class Article {
        String id;
        String category;
        String title;
        String source;
        String address;
        String image;
        String image2;
        String description;
        String start_date;
        String end_date;
        String featured;
        String dateAdded;
        int likes;
        int shares;
        int visits;
    }

    static class Horoscope {
        String id;
        String title;
        String zodiac_name;
        String description;
        String image1;
        String image2;
        String start_date;
        String end_date;
        int likes;
        int shares;
        int visits;
    }

    /** A "learn" or "laugh" item; points are paid once per user for reading a learn item. */
    static class LearnItem {
        String id;
        String category;
        String name;
        String description;
        String points;
    }

    /** A winner of a campaign; category is the key the app groups by. */
    static class Winner {
        String id;
        String account_id;
        String campaign_id;
        String category;
        String winner_image;
        String notify_message;
        int likes;
        int shares;
    }

    static class Voucher {
        String id;
        String group;
        String code;
        String name;
        String points;
        String description;
        String voucher_type;
        String carrier;
        String image;
    }

    static class Place {
        String name;
        String vendor;
        String formatted_address;
        double lat;
        double lng;
    }

    /** One user's like or share of a campaign, article, horoscope or winner (kind). */
    static class Reaction {
        String kind;
        String item_id;
        String type;
        String account_id;
    }

    /** Points earned: kind campaign, signup, learn or referral. */
    static class Earning {
        String account_id;
        String kind;
        String campaign_id;
        String learn_id;
        String referral_code;
        String reward;
        String reward_type;
        String audience_reward;
        String audience_reward_type;
        String dateAdded;
    }

    /** Points spent on a voucher. */
    static class Redemption {
        String account_id;
        String voucher_id;
        String points_redeemed;
        String code;
        String dateAdded;
    }

    /** A campaign status the app reported (2 = action opened, 3 = action done). */
    static class Status {
        String account_id;
        String campaign_id;
        String audience_id;
        String day;
        String action_id;
        String campaign_status;
        String dateAdded;
    }

    /** A receipt uploaded to complete a campaign: a picture or a typed code. */
    static class Receipt {
        String account_id;
        String campaign_id;
        String text;
        byte[] image;
        String dateAdded;
    }

    /** A password reset the user asked for (no mail is sent from here). */
    static class PasswordReset {
        String email;
        String token;
        String dateAdded;
    }

    /** An issued access or refresh token. */
    static class Token {
        String value;
        String account_id;
        long expiresAt;
    }
}
