/*
 * Keeps journey records in the FailedJourney table. It returns them oldest Id first, inserts them
 * from ContentValues, and deletes them one at a time or all at once. open must be called before
 * the other methods, because they all use the handle it sets, and close releases it through the
 * helper.
 */
package com.obleren.stravel.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.obleren.stravel.models.FailedJourney;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FailedJourneyDataSource {

	  // Database fields
	  private SQLiteDatabase database;
	  private SQLiteHelper dbHelper;
	  private String[] allColumns = { "Id", "Distance", "StartPoint", "EndPoint", "Type", "Method" };
	  private String[] setColumns = { "Distance", "StartPoint", "EndPoint", "Type", "Method" };
	  

	  public FailedJourneyDataSource(Context context) {
	    dbHelper = new SQLiteHelper(context);
	  }

	  public void open() throws SQLException {
		  
	    database = dbHelper.getWritableDatabase();
	    
	  }

	  public void close() {
	    dbHelper.close();
	  }


	  public FailedJourney cursorToJourney(Cursor cursor) {
		  
	    FailedJourney thisJourney = new FailedJourney();
	    
	    // Indexes follow allColumns; the Id is narrowed to int and Distance is read as text.
	    thisJourney.setId((int)cursor.getLong(0));
	    thisJourney.setDistance(cursor.getString(1));
	    thisJourney.setStartPoint(cursor.getString(2));
	    thisJourney.setEndPoint(cursor.getString(3));
	    thisJourney.setType(cursor.getString(4));
	    thisJourney.setMethod(cursor.getString(5));
	    
	    return thisJourney;
	    
	  }
	  
	  
	  public List<FailedJourney> getJourneys() {
	    
		  List<FailedJourney> Journeys = new ArrayList<FailedJourney>();

	    Cursor cursor = database.query("FailedJourney",
	        allColumns, null, null, null, null, "Id ASC");

	    cursor.moveToFirst();
	    
	    while (!cursor.isAfterLast()) {
	    	
	      FailedJourney thisJourney = cursorToJourney(cursor);
	      
	      Journeys.add(thisJourney);
	      
	      cursor.moveToNext();
	    }
	    
	    // make sure to close the cursor
	    cursor.close();
	    
	    return Journeys;
	    
	  }
	  
	  
	  public long createJourney(ContentValues values) {

		  long check;
		  
		  try{
			  // insert returns the new row id, or -1 when SQLite rejects the row; a thrown
			  // SQLException is also turned into -1, so callers test one value.
			  check = database.insert("FailedJourney", null, values);
		  }catch(SQLException e) {
			  check = -1;
		      Log.e("stravel", "error with journey insert query", e);
		  }
		  
		  return check;

	  }
	  
	  
	  public List<Integer> emptyJourneys() {
		
		Cursor cursor = database.query("FailedJourney",
				new String[]{"Id"}, null, null, null, null, null);
		
		List<Integer> oldJourneys = new ArrayList<Integer>(); 
			
	    cursor.moveToFirst();
	    while (!cursor.isAfterLast()) {
	    	
	      // Gathers the Ids that exist just before the table is cleared; these are what the method
	      // returns.
	      oldJourneys.add((int) cursor.getLong(0));
	      cursor.moveToNext();
	    }
	    // make sure to close the cursor
	    cursor.close();

	    
		database.delete("FailedJourney", null, null);
		
		return oldJourneys;
	  }
	  
	  
	  public boolean deleteJourney(int id) {
		 // Locale.UK keeps the number in plain ASCII digits; for id 12 the clause is Id=12.
		 String query = String.format(Locale.UK, "Id=%d", id); 
		 
		 int deleted = database.delete("FailedJourney", query, null);
		 
		 // True only when exactly one row was removed; an Id that is not in the table gives 0 and
		 // false.
		 if(deleted == 1)
			 return true;
		  
		 return false;
	  }
	  
	
	}
