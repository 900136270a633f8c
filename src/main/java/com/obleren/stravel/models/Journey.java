/*
 * Data holder for one journey with an Id, a date, a distance and a BikeMiles count, filled by
 * setters or from a JSONObject using the lowercase keys id, date, distance and bikeMiles.
 */
package com.obleren.stravel.models;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Journey {

    int Id;
    String Date;
    String Distance;
    /**
     * Boxed Integer, so it is null until set, whereas Id defaults to 0; the Journey table stores
     * this column as TEXT.
     */
    Integer BikeMiles;

    //GETTERS AND SETTERS
    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
    }

    public String getDate() {
        return Date;
    }

    public void setDate(String date) {
        Date = date;
    }

    public String getDistance() {
        return Distance;
    }

    public void setDistance(String distance) {
        Distance = distance;
    }

    public Integer getBikeMiles() {
        return BikeMiles;
    }

    public void setBikeMiles(Integer bikeMiles) {
        BikeMiles = bikeMiles;
    }

    public Journey() {
    }

    public Journey(JSONObject json) {
        try {
            Id = json.getInt("id");
            Date = json.getString("date");
            Distance = json.getString("distance");
            BikeMiles = json.getInt("bikeMiles");
        } catch (JSONException e) {
            Log.e("stravel", "Error creating journey object");
        }
    }

    /**
     * Overwrites fields in key order; if a key fails, later fields keep their old values and the
     * error is only logged.
     */
    public void updateJourney(JSONObject json){
        try {
            Id = json.getInt("id");
            Date = json.getString("date");
            Distance = json.getString("distance");
            BikeMiles = json.getInt("bikeMiles");
        } catch (JSONException e) {
            Log.e("stravel", "Error updating journey object");
        }
    }
}
