/*
 * Wraps the Journey table: it lists journeys newest Date first, inserts one from ContentValues and
 * returns it as stored, and clears the table while returning the removed Ids. open must be called
 * before the other methods, because they use the handle it sets, and close releases it through the
 * helper. Reads rely on columns arriving in the order of allColumns.
 */
package com.obleren.stravel.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.obleren.stravel.models.Journey;

import java.util.ArrayList;
import java.util.List;

public class JourneyDataSource {

	  // Database fields
	  private SQLiteDatabase database;
	  private SQLiteHelper dbHelper;
	  /**
	   * Fixes the cursor indexes used by cursorToJourney and the column order of the insert.
	   */
	  private String[] allColumns = { 
			  "Id",
			  "Date",
			  "Distance",
			  "BikeMiles"
	  };

	  public JourneyDataSource(Context context) {
	    dbHelper = new SQLiteHelper(context);
	  }

	  public void open() throws SQLException {
		  
	    database = dbHelper.getWritableDatabase();
	    
	  }

	  public void close() {
	    dbHelper.close();
	  }


	  public Journey cursorToJourney(Cursor cursor) {
		  
	    Journey thisJourney = new Journey();
	    
	    // Id is narrowed from long to int; Date and Distance are read as text and BikeMiles as an
	    // int.
	    thisJourney.setId((int)cursor.getLong(0));
	    thisJourney.setDate(cursor.getString(1));
	    thisJourney.setDistance(cursor.getString(2));
	    thisJourney.setBikeMiles(cursor.getInt(3));
	    
	    return thisJourney;
	    
	  }
	  
	  
	  public List<Journey> getJourneys() {
	    
		  List<Journey> Journeys = new ArrayList<Journey>();

	    // Sorts on Date descending, comparing the stored values as SQLite orders them.
	    Cursor cursor = database.query("Journey",
	        allColumns, null, null, null, null, "Date DESC");

	    cursor.moveToFirst();
	    
	    while (!cursor.isAfterLast()) {
	    	
	      Journey thisJourney = cursorToJourney(cursor);
	      
	      Journeys.add(thisJourney);
	      
	      cursor.moveToNext();
	    }
	    
	    // make sure to close the cursor
	    cursor.close();
	    
	    return Journeys;
	    
	  }
	  
	  
	  public Journey createJourney(ContentValues values) {
		  
		  // Id must be present, or unboxing the returned Long throws.
		  long insertId = values.getAsLong("Id");

		  StringBuilder columnList = new StringBuilder();
		  StringBuilder valueList = new StringBuilder();
		  for(String s:allColumns){
			  columnList.append(s);
			  columnList.append(",");  
			  // Every column, text or number, goes through String.valueOf and sqlEscapeString, so
			  // Id 9 with Distance 4.2 is written as '9' and '4.2'.
			  valueList.append(DatabaseUtils.sqlEscapeString(String.valueOf(values.get(s))));
			  valueList.append(",");
		  }
		  // Removes the trailing comma from each list.
		  columnList.deleteCharAt(columnList.length()-1);
		  valueList.deleteCharAt(valueList.length()-1);
		  String columns = new String(columnList);
		  String values_string = new String(valueList);

		  String query = "INSERT INTO Journey ("+columns+") VALUES ("+values_string+")";
		  
		  // An insert error is logged, and null is returned instead of a row.
		  try{
			  database.execSQL(query);
		  }catch(SQLException e) {
		      Log.e("stravel", "error with journey insert query", e);
		      return null;
		  }		  
		    
		    // Reads the new row back by Id to return it as stored.
		    Cursor cursor = database.query("Journey",
		        allColumns, "Id = "+insertId, null, null, null, null);

		    cursor.moveToFirst();
		    	
	    		Journey newJourney = cursorToJourney(cursor);
	      
		    cursor.close();
		    return newJourney;
		  
		  
		}
	  
	  
	  public List<Integer> emptyJourneys() {
		
		Cursor cursor = database.query("Journey",
				new String[]{"Id"}, null, null, null, null, null);
		
		List<Integer> oldJourneys = new ArrayList<Integer>(); 

	    cursor.moveToFirst();
	    while (!cursor.isAfterLast()) {
	    	
	      // Returns the Ids present before the delete below, narrowed from long to int.
	      oldJourneys.add((int) cursor.getLong(0));
	      cursor.moveToNext();
	    }
	    // make sure to close the cursor
	    cursor.close();

	    
		database.delete("Journey", null, null);
		
		return oldJourneys;
	  }
	  
	}
