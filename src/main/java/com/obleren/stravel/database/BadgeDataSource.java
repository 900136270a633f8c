/*
 * Wraps the Badge table of the app's SQLite database: it reads rows into Badge objects, inserts
 * rows built from ContentValues and clears the table. open must be called before any other method,
 * since each one uses the database handle that open sets, and close releases it through the
 * helper. Every read goes through cursorToBadge, which depends on the columns coming back in the
 * order of allColumns.
 */
package com.obleren.stravel.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.obleren.stravel.models.Badge;

import java.util.ArrayList;
import java.util.List;

public class BadgeDataSource {

	  // Database fields
	  private SQLiteDatabase database;
	  private SQLiteHelper dbHelper;
	  /**
	   * This order fixes both the cursor indexes cursorToBadge reads and the column order of the
	   * statement createBadge builds.
	   */
	  private String[] allColumns = { 
			  "Id",
			  "Title",
			  "Description",
			  "ImageUrl",
			  "Progress",
			  "Earned",
			  "EarnedDate"
	  };

	  public BadgeDataSource(Context context) {
	    dbHelper = new SQLiteHelper(context);
	  }

	  public void open() throws SQLException {
		  
	    database = dbHelper.getWritableDatabase();
	    
	  }

	  public void close() {
	    dbHelper.close();
	  }


	  public Badge cursorToBadge(Cursor cursor) {
		  
		  Badge thisBadge = new Badge();
	    
	    // Indexes 0 to 6 follow allColumns; a query with a different column list would assign
	    // fields wrongly.
	    thisBadge.setId(cursor.getInt(0));
	    thisBadge.setTitle(cursor.getString(1));
	    thisBadge.setDescription(cursor.getString(2));
	    thisBadge.setImageUrl(cursor.getString(3));
	    thisBadge.setProgress(cursor.getInt(4));
	    thisBadge.setEarned(cursor.getInt(5));
	    thisBadge.setEarnedDate(cursor.getString(6));
	    
	    return thisBadge;
	    
	  }
	  
	  
	  public List<Badge> getBadges() {
	    
		  List<Badge> Badges = new ArrayList<Badge>();

	    Cursor cursor = database.query("Badge",
	        allColumns, null, null, null, null, "Date");

	    // On an empty result moveToFirst leaves the cursor past the end, so the loop does not run
	    // and an empty list is returned.
	    cursor.moveToFirst();
	    
	    while (!cursor.isAfterLast()) {
	    	
	      Badge thisBadge = cursorToBadge(cursor);
	      
	      Badges.add(thisBadge);
	      
	      cursor.moveToNext();
	    }
	    
	    // make sure to close the cursor
	    cursor.close();
	    
	    return Badges;
	    
	  }
	  
	  
	  public Badge createBadge(ContentValues values) {
		  
		  // getAsLong yields a Long that is unboxed here, so values must contain Id.
		  long insertId = values.getAsLong("Id");

		  StringBuilder columnList = new StringBuilder();
		  StringBuilder valueList = new StringBuilder();
		  // Builds the column list and a matching value list in one pass. Every value, numbers
		  // included, goes through sqlEscapeString, which wraps it in single quotes and doubles
		  // embedded quotes: a title Bob's Ride becomes 'Bob''s Ride' and an Id of 5 becomes '5'.
		  for(String s:allColumns){
			  columnList.append(s);
			  columnList.append(",");
			  
			  // Title and Description are converted with toString directly, so both keys must be
			  // present.
			  if(s.equals("Title") || s.equals("Description"))
				  valueList.append(DatabaseUtils.sqlEscapeString(values.get(s).toString()));
			  else
				  valueList.append(DatabaseUtils.sqlEscapeString(String.valueOf(values.get(s))));
			  valueList.append(",");
		  }
		  // Drops the trailing comma the loop leaves on each list.
		  columnList.deleteCharAt(columnList.length()-1);
		  valueList.deleteCharAt(valueList.length()-1);
		  String columns = new String(columnList);
		  String values_string = new String(valueList);

		  String query = "INSERT INTO Badge ("+columns+") VALUES ("+values_string+")";
		  
		  try{
			  // An insert error is only logged; the method still reads the row back by Id
			  // afterwards.
			  database.execSQL(query);
		  }catch(SQLException e) {
		      Log.e("stravel", "error with badge insert query", e);
		  }		  
		    
		    // Reads the stored row back by Id, so the returned Badge holds the values as the table
		    // kept them.
		    Cursor cursor = database.query("Badge",
		        allColumns, "Id = "+insertId, null, null, null, null);

		    cursor.moveToFirst();
		    	
	    		Badge newBadge = cursorToBadge(cursor);
	      
		    cursor.close();
		    return newBadge;
		  
		  
		}
	  
	  
	  public List<Integer> emptyBadges() {
		
		Cursor cursor = database.query("Badge",
				new String[]{"Id"}, null, null, null, null, null);
		
		List<Integer> oldBadges = new ArrayList<Integer>(); 

	    cursor.moveToFirst();
	    while (!cursor.isAfterLast()) {
	    	
	      // Collects the Ids of the rows about to be deleted, narrowed from long to int, and
	      // returns them.
	      oldBadges.add((int) cursor.getLong(0));
	      cursor.moveToNext();
	    }
	    // make sure to close the cursor
	    cursor.close();

	    
		// A null where clause deletes every row.
		database.delete("Badge", null, null);
		
		return oldBadges;
	  }
	  
	  
	  public List<Badge> getUnearnedBadges() {
		    
		  List<Badge> Badges = new ArrayList<Badge>();

		    // Unearned badges come back highest Progress first; earned badges keep table order.
		    Cursor cursor = database.query("Badge",
		        allColumns, "earned=0", null, null, null, "Progress DESC");

		    cursor.moveToFirst();
		    
		    while (!cursor.isAfterLast()) {
		    	
		      Badge thisBadge = cursorToBadge(cursor);
		      
		      Badges.add(thisBadge);
		      
		      cursor.moveToNext();
		    }
		    
		    // make sure to close the cursor
		    cursor.close();
		    
		    return Badges;
		    
		  }
		  

		  public List<Badge> getEarnedBadges() {
		    
			  List<Badge> Badges = new ArrayList<Badge>();

		    Cursor cursor = database.query("Badge",
		        allColumns, "earned=1", null, null, null, null);

		    cursor.moveToFirst();
		    
		    while (!cursor.isAfterLast()) {
		    	
		      Badge thisBadge = cursorToBadge(cursor);
		      
		      Badges.add(thisBadge);
		      
		      cursor.moveToNext();
		    }
		    
		    // make sure to close the cursor
		    cursor.close();
		    
		    return Badges;
		    
		  }
	  
	}
