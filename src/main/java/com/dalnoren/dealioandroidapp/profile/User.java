/*
 * Holds one process-wide profile of the user as string fields that all start empty. setUser fills
 * them from a JSON text, and isUserLoggedIn judges the session by the referral code alone.
 * clearUser drops the shared instance, so the next getInstance starts again from empty fields.
 * displayUser writes every field to the debug log, and the getters and setters only read or
 * replace single fields without checks.
 */
package com.dalnoren.dealioandroidapp.profile;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONObject;

public class User {

    /**
     * Created lazily by getInstance with no locking, and set back to null by clearUser.
     */
    private static User instance;

    // User Information
    private String  id = "",
                    referral_code = "",
                    username = "",
                    phone = "",
                    email = "",
                    firstname = "",
                    lastname = "",
                    dob = "",
                    active = "",
                    smoker = "",
                    gender = "",
                    avatar = "",
                    register_type = "",
                    state = "",
                    country_code = "",
                    referred_by = "",
                    player_id = "",
                    adjust_id = "",
                    email_verified = "",
                    user_os = "",
                    city = "",
                    street = "";

    /**
     * Private so that instances come only from getInstance.
     */
    private User() {
    }

    /**
     * Returns the existing instance, or a new one with every field empty on first use or after
     * clearUser.
     */
    public static User getInstance() {
        if (instance == null) {
            instance = new User();
        }
        return instance;
    }

    /**
     * Only the static reference is cleared; objects already held by callers keep their old values,
     * while the next getInstance returns a different, empty object.
     */
    public void clearUser() {
        instance = null;
    }

    /**
     * Reads through getInstance rather than this, so a call on a reference kept from before
     * clearUser logs the new instance's empty fields, not its own.
     */
    public void displayUser() {
        Log.d("DealIO", "User Details: ");
        Log.d("DealIO", "Active: " + User.getInstance().getActive());
        Log.d("DealIO", "ID: " + User.getInstance().getId());
        Log.d("DealIO", "Referral Code: " + User.getInstance().getReferral_code());
        Log.d("DealIO", "Username: " + User.getInstance().getUsername());
        Log.d("DealIO", "Phone: " + User.getInstance().getPhone());
        Log.d("DealIO", "Email: " + User.getInstance().getEmail());
        Log.d("DealIO", "First Name: " + User.getInstance().getFirstname());
        Log.d("DealIO", "Last Name: " + User.getInstance().getLastname());
        Log.d("DealIO", "DoB: " + User.getInstance().getDob());
        Log.d("DealIO", "Smoker: " + User.getInstance().getSmoker());
        Log.d("DealIO", "Gender: " + User.getInstance().getGender());
        Log.d("DealIO", "Avatar: " + User.getInstance().getAvatar());
        Log.d("DealIO", "State: " + User.getInstance().getState());
        Log.d("DealIO", "Country Code: " + User.getInstance().getCountry_code());
        Log.d("DealIO", "Registered With: " + User.getInstance().getRegister_type());
        Log.d("DealIO", "Referred By: " + User.getInstance().getReferred_by());
        Log.d("DealIO", "Player ID: " + User.getInstance().getPlayer_id());
        Log.d("DealIO", "Adjust ID: " + User.getInstance().getAdjust_id());
        Log.d("DealIO", "Email Verified: " + User.getInstance().getEmail_verified());
        Log.d("DealIO", "User OS: " + User.getInstance().getUser_os());
        Log.d("DealIO", "City: " + User.getInstance().getCity());
        Log.d("DealIO", "Address/Street: " + User.getInstance().getStreet());
    }

    public String getActive() {
        return active;
    }

    public String getAdjust_id() {
        return adjust_id;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getCity() {
        return city;
    }

    public String getCountry_code() {
        return country_code;
    }

    public String getDob() {
        return dob;
    }

    public String getEmail() {
        return email;
    }

    public String getEmail_verified() {
        return email_verified;
    }

    public String getFirstname() {
        return firstname;
    }

    public String getGender() {
        return gender;
    }

    public String getId() {
        return id;
    }

    public String getLastname() {
        return lastname;
    }

    public String getPhone() {
        return phone;
    }

    public String getPlayer_id() {
        return player_id;
    }

    public String getReferral_code() {
        return referral_code;
    }

    public String getReferred_by() {
        return referred_by;
    }

    public String getRegister_type() {
        return register_type;
    }

    public String getSmoker() {
        return smoker;
    }

    public String getState() {
        return state;
    }

    public String getStreet() {
        return street;
    }

    public String getUser_os() {
        return user_os;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Logged-in state rests only on referral_code: a profile never filled, or one whose JSON gave
     * an empty referral code, reports false even when other fields are set.
     */
    public boolean isUserLoggedIn() {
        return !TextUtils.isEmpty(referral_code);
    }

    public void setActive(String active) {
        this.active = active;
    }

    public void setAdjust_id(String adjust_id) {
        this.adjust_id = adjust_id;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountry_code(String country_code) {
        this.country_code = country_code;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setEmail_verified(String email_verified) {
        this.email_verified = email_verified;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPlayer_id(String player_id) {
        this.player_id = player_id;
    }

    /**
     * Setting this alone changes isUserLoggedIn; for example, passing an empty string makes it
     * return false.
     */
    public void setReferral_code(String referral_code) {
        this.referral_code = referral_code;
    }

    public void setReferred_by(String referred_by) {
        this.referred_by = referred_by;
    }

    public void setRegister_type(String register_type) {
        this.register_type = register_type;
    }

    public void setSmoker(String smoker) {
        this.smoker = smoker;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    /**
     * Parses the JSON text and copies its values into the fields in the order shown. The sixteen
     * keys from active to referred_by are read unconditionally with getString, while the last six
     * keys are copied only when present.
     */
    public void setUser(String user) {

        try {
            JSONObject jsonObject = new JSONObject(user);

            // If a required key is missing, getString throws and every later step is skipped.
            // Fields set before that point keep their new values, so a failed call can leave a mix
            // of old and new data.
            setActive(jsonObject.getString("active"));
            setId(jsonObject.getString("id"));
            setReferral_code(jsonObject.getString("referral_code"));
            setUsername(jsonObject.getString("username"));
            setPhone(jsonObject.getString("phone"));
            setEmail(jsonObject.getString("email"));
            setFirstname(jsonObject.getString("firstname"));
            setLastname(jsonObject.getString("lastname"));
            setDob(jsonObject.getString("dob"));
            setSmoker(jsonObject.getString("smoker"));
            setGender(jsonObject.getString("gender"));
            setAvatar(jsonObject.getString("avatar"));
            setState(jsonObject.getString("state"));
            setCountry_code(jsonObject.getString("country_code"));
            setRegister_type(jsonObject.getString("register_type"));
            setReferred_by(jsonObject.getString("referred_by"));

            // An absent optional key leaves that field's earlier value in place; for example, a
            // city set by an earlier call survives a JSON text without a city key.
            if (jsonObject.has("player_id"))
                setPlayer_id(jsonObject.getString("player_id"));

            if (jsonObject.has("adjust_id"))
                setAdjust_id(jsonObject.getString("adjust_id"));

            if (jsonObject.has("email_verified"))
                setEmail_verified(jsonObject.getString("email_verified"));

            if (jsonObject.has("user_os"))
                setUser_os(jsonObject.getString("user_os"));

            if (jsonObject.has("city"))
                setCity(jsonObject.getString("city"));

            if (jsonObject.has("street"))
                setStreet(jsonObject.getString("street"));


        } catch (Exception e) {
            // Any exception, including one from text that cannot be parsed as a JSON object, is
            // only printed and logged. The method then returns normally, so the caller cannot tell
            // a failed update from a successful one.
            e.printStackTrace();
            Log.w("DealIO", "Error while setting the User");
        }

    }

    public void setUser_os(String user_os) {
        this.user_os = user_os;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
