/*
 * Carries a title, status and list of Deal objects. parseDeals replaces that list by deserialising
 * a JSON array string with Gson.
 */
package com.dalnoren.dealioandroidapp.api;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class DealResponse {

    public String title;
    public String status;
    public List<Deal> deals;

    public List<Deal> getDeals() {
        return deals;
    }

    public String getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Gson fills Deal fields by their Java names, not the snake_case keys read by Deal's JSON
     * constructor, and a null data string leaves deals null.
     */
    public void parseDeals(String data) {
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the List<Deal> element type, which erasure would
        // otherwise lose.
        Type type = new TypeToken<List<Deal>>() {
        }.getType();
        deals = gson.fromJson(data, type);
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setDescription(String description) {
    }
}
