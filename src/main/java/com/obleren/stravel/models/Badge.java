/*
 * Plain data holder for one badge, with fields that mirror the Badge table's columns, filled
 * either through setters or from a JSONObject whose capitalised keys match those column names.
 */
package com.obleren.stravel.models;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Badge {
    int Id;
    String Title;
    String Description;
    String ImageUrl;
    int Progress;
    int Earned;
    String EarnedDate;

    public Badge() {
    }

    /**
     * Reads the keys Id, Title, Description, ImageUrl, Progress, Earned and EarnedDate in that
     * order. A missing or mistyped key throws JSONException at that key, which leaves earlier
     * fields set and the rest at Java defaults (0 or null). The error is only logged, so callers
     * get a partly filled Badge rather than an exception.
     */
    public Badge(JSONObject json) {
        try {
            Id = json.getInt("Id");
            Title = json.getString("Title");
            Description = json.getString("Description");
            ImageUrl = json.getString("ImageUrl");
            Progress = json.getInt("Progress");
            Earned = json.getInt("Earned");
            EarnedDate = json.getString("EarnedDate");
        } catch (JSONException e) {
            Log.e("stravel", "Error creating Badge from JSON");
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

    public String getImageUrl() {
        return ImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        ImageUrl = imageUrl;
    }

    public int getProgress() {
        return Progress;
    }

    public void setProgress(int progress) {
        Progress = progress;
    }

    public int getEarned() {
        return Earned;
    }

    public void setEarned(int earned) {
        Earned = earned;
    }

    public String getEarnedDate() {
        return EarnedDate;
    }

    public void setEarnedDate(String earnedDate) {
        EarnedDate = earnedDate;
    }
}
