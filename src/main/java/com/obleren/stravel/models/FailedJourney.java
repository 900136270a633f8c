/*
 * Data holder for one row of the FailedJourney table, built empty, built from a JSONObject, or
 * refreshed in place from one. The JSON keys are lowercase (id, distance, startpoint, endpoint,
 * type, method), while the fields and table columns are capitalised.
 */
package com.obleren.stravel.models;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class FailedJourney {

    int Id;
    String Distance;
    String StartPoint;
    String EndPoint;
    String Type;
    String Method;
    public int getId() {
        return Id;
    }
    public void setId(int id) {
        Id = id;
    }
    public String getDistance() {
        return Distance;
    }
    public void setDistance(String distance) {
        Distance = distance;
    }
    public String getStartPoint() {
        return StartPoint;
    }
    public void setStartPoint(String startPoint) {
        StartPoint = startPoint;
    }
    public String getEndPoint() {
        return EndPoint;
    }
    public void setEndPoint(String endPoint) {
        EndPoint = endPoint;
    }
    public String getType() {
        return Type;
    }
    public void setType(String type) {
        Type = type;
    }

    public FailedJourney(){

    }

    /**
     * Reads the six keys in order, and the first missing or mistyped key stops the rest. Later
     * fields stay at null or 0, and the JSONException is only logged.
     */
    public FailedJourney(JSONObject json) {
        try {
            Id = json.getInt("id");
            Distance = json.getString("distance");
            StartPoint = json.getString("startpoint");
            EndPoint = json.getString("endpoint");
            Type = json.getString("type");
            Method = json.getString("method");
        } catch (JSONException e) {
            Log.e("stravel", "Error creating journey object");
        }
    }

    /**
     * Same reads as the JSON constructor, but on an existing object. Fields before a failing key
     * are overwritten, while fields after it keep their previous values rather than defaults.
     */
    public void updateFailedJourney(JSONObject json){
        try {
            Id = json.getInt("id");
            Distance = json.getString("distance");
            StartPoint = json.getString("startpoint");
            EndPoint = json.getString("endpoint");
            Type = json.getString("type");
            Method = json.getString("method");
        } catch (JSONException e) {
            Log.e("stravel", "Error updating journey object");
        }
    }

    public String getMethod() {
        return Method;
    }

    public void setMethod(String method) {
        Method = method;
    }
}
