/*
 * Holds one goal: an id, title, description, a text target and a whole-number progress. It is
 * filled either through setters or from a backend JSON object. ActivityFragment shows the progress
 * as a percentage after the target.
 */
package com.obleren.stravel.models;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Goal {
    int Id;
    String Title;
    String Description;
    /** Text, as its column in the Goal table, e.g. "10 miles". */
    String Target;
    int Progress;

    public Goal() {
    }

    /**
     * Capitalised keys, as Badge. A missing key leaves it and the fields after it unset, and the
     * error is only logged.
     */
    public Goal(JSONObject json) {
        // Keys are read in field order. For example, a missing "Target" leaves Target null and
        // Progress 0, while Id, Title and Description keep what was read, and the caller still
        // gets an object.
        try {
            Id = json.getInt("Id");
            Title = json.getString("Title");
            Description = json.getString("Description");
            Target = json.getString("Target");
            // getInt also accepts a numeric string such as "40" as well as a JSON number.
            Progress = json.getInt("Progress");
        } catch (JSONException e) {
            Log.e("stravel", "Error creating Goal from JSON");
        }
    }

    // GETTERS AND SETTERS
    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public String getTarget() {
        return Target;
    }

    public void setTarget(String target) {
        Target = target;
    }

    public int getProgress() {
        return Progress;
    }

    public void setProgress(int progress) {
        Progress = progress;
    }
}
