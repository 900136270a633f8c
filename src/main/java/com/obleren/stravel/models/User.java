/*
 * Holds one signed-in user's identity and running totals, fills them from a JSONObject or its
 * string form, and persists them to the private SharedPreferences file UserData. SaveDetails
 * writes the identity fields, SaveInformation writes the totals, and LoadDetails reads both groups
 * back, returning null unless the identity values are present. Server records which source the
 * JSON came from, Leela or Zapp, and decides whether Email or HubUserId is read and saved.
 */
package com.obleren.stravel.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONObject;

public class User {
    public String avatar;
    String hubString;
    /**
     * Id and the totals are boxed and stay null until set; the int getters, SaveDetails and
     * SaveInformation unbox them, so they need values first, such as the defaults LoadDetails
     * supplies.
     */
    Integer Id;
    int Server;
    /**
     * Codes stored in Server and saved under the Server key; they are static but not final.
     */
    public static int Leela = 0;
    public static int Zapp = 1;
    Integer HubUserId;
    String Email;
    String FirstName;
    String LastName;
    Integer miles;
    Integer journeys;
    Float carbon;
    Integer calories;
    Float savings;
    Integer bikeMiles;

    public String getHubString() {
        return hubString;
    }

    public void setHubString(String hubString) {
        this.hubString = hubString;
    }

    public int getMiles() {
        return miles;
    }

    public void setMiles(int miles) {
        this.miles = miles;
    }

    public int getJourneys() {
        return journeys;
    }

    public void setJourneys(int journeys) {
        this.journeys = journeys;
    }

    public float getCarbon() {
        return carbon;
    }

    public void setCarbon(float carbon) {
        this.carbon = carbon;
    }

    public int getCalories() {
        return calories;
    }

    public void setCalories(int calories) {
        this.calories = calories;
    }

    public float getSavings() {
        return savings;
    }

    public void setSavings(float savings) {
        this.savings = savings;
    }

    public String getEmail() {
        return Email;
    }

    public void setEmail(String email) {
        Email = email;
    }

    public String getFirstName() {
        return FirstName;
    }

    public void setFirstName(String firstName) {
        FirstName = firstName;
    }

    public String getLastName() {
        return LastName;
    }

    public void setLastName(String lastName) {
        LastName = lastName;
    }

    public Integer getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
    }

    public String getAvatar() {
        return avatar;
    }

    public Integer getBikeMiles() {
        return bikeMiles;
    }

    public void setBikeMiles(Integer bikeMiles) {
        this.bikeMiles = bikeMiles;
    }

    public User() {

    }

    public User(String newEmail, String newFirstName, String newLastName, int newId) {
        Email = newEmail;
        FirstName = newFirstName;
        LastName = newLastName;
        Id = newId;
    }

    // Create from a JSONObject
    public void Create(JSONObject userObj, int source) {
        // get returns each value unconverted, so Id must arrive as a JSON string, e.g. "42", which
        // parseInt turns into 42. Server is set before the source-specific field, and a source
        // other than Leela or Zapp reads neither Email nor HubUserId. Any exception is logged and
        // stops the remaining reads, leaving earlier fields set.
        try {
            // Get the strings
            FirstName = (String) userObj.get("FirstName");
            LastName = (String) userObj.get("LastName");
            Id = Integer.parseInt((String) userObj.get("Id"));
            setServer(source);

            if (source == Leela) {
                Email = (String) userObj.get("Email");
            }
            if (source == Zapp) {
                HubUserId = Integer.parseInt((String) userObj.get("HubUserId"));
            }

        } catch (Exception e) {
            Log.e("stravel", "Exception creating user from JSON", e);
        }
    }

    // Create from my own JSONObject string
    public void Create(String userObj, int sourceServer) {
        // Reparse into a JSONObject
        try {
            // Parses the string and delegates; a parse error is logged and leaves the user
            // unchanged.
            JSONObject json = new JSONObject(userObj);

            Create(json,sourceServer);

        } catch (Exception e) {
            Log.e("stravel","Exception creating user from String",e);
        }
    }

    // First Name / Last Name / Email / UserId
    public void SaveDetails(Context c) {
        // Get reference to the file
        SharedPreferences settings = c.getSharedPreferences("UserData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // Put values to save
        editor.putInt("Id", Id);
        editor.putString("FirstName", FirstName);
        editor.putString("LastName", LastName);
        editor.putInt("Server",getServer());
        // Email is saved only for Leela and HubUserId only for Zapp; LoadDetails reads both
        // anyway, so the unsaved one comes back as null or 0.
        if(getServer() == Leela) {
            editor.putString("Email", Email);
        }
        if(getServer() == Zapp){
            editor.putInt("HubUserId",HubUserId);
        }

        // Apply the changes, saves the values
        editor.commit();
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    // Miles / Journeys / Calories / Carbon / Savings
    public void SaveInformation(Context c) {
        // Get reference to the file
        SharedPreferences settings = c.getSharedPreferences("UserData", Context.MODE_PRIVATE);
        // Writes to the same UserData file as SaveDetails but under separate keys, so the two
        // calls can run in either order without overwriting each other.
        SharedPreferences.Editor editor = settings.edit();

        // Put values to save
        editor.putInt("miles", miles);
        editor.putInt("journeys", journeys);
        editor.putInt("calories", calories);
        editor.putFloat("carbon", carbon);
        editor.putFloat("savings", savings);
        editor.putString("avatar", avatar);
        editor.putInt("bikeMiles", bikeMiles);
        editor.putString("hubString",hubString);

        // Apply the changes, saves the values
        editor.commit();
    }
    /**
     * Builds a User from UserData, with defaults for absent keys: 0 for totals and HubUserId, null
     * for avatar, and www for hubString.
     */
    public static User LoadDetails(Context c) {
        User temp = new User();

        // Get a reference to the file
        SharedPreferences settings = c.getSharedPreferences("UserData", Context.MODE_PRIVATE);

        // Load user credentials
        temp.Email = settings.getString("Email", null);
        temp.FirstName = settings.getString("FirstName", null);
        temp.LastName = settings.getString("LastName", null);
        temp.Id = settings.getInt("Id", -1);
        temp.miles = settings.getInt("miles",0);
        temp.setServer(settings.getInt("Server", -1));
        temp.HubUserId = settings.getInt("HubUserId", 0);
        temp.journeys = settings.getInt("journeys", 0);
        temp.carbon = settings.getFloat("carbon", 0f);
        temp.calories = settings.getInt("calories", 0);
        temp.savings = settings.getFloat("savings", 0);
        temp.avatar = settings.getString("avatar",null);
        temp.bikeMiles = settings.getInt("bikeMiles", 0);
        temp.hubString = settings.getString("hubString","www");

        // Only identity decides the result. For example, if SaveInformation ran but SaveDetails
        // never did, FirstName is null and the method returns null, so callers must check for
        // null.
        if (temp.FirstName == null || temp.LastName == null || temp.Id == -1 || temp.getServer() == -1) {
            temp = null;
        }

        return temp;
    }

    public int getServer() {
        return Server;
    }

    public void setServer(int server) {
        Server = server;
    }
}
