/*
 * Wraps the Goal table: it reads rows into Goal objects, inserts a goal built from ContentValues
 * and returns it as stored, and clears the table while reporting the Ids it removed. open must be
 * called before the other methods, since they use the handle it sets, and close releases it
 * through the helper. Reads depend on columns arriving in the order of allColumns.
 */
package com.obleren.stravel.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.obleren.stravel.models.Goal;

import java.util.ArrayList;
import java.util.List;

public class GoalDataSource {

	  // Database fields
	  private SQLiteDatabase database;
	  private SQLiteHelper dbHelper;
	  /**
	   * Sets the cursor indexes used by cursorToGoal and the column order of the generated insert.
	   */
	  private String[] allColumns = { 
			  "Id",
			  "Title",
			  "Description",
			  "Target",
			  "Progress"
			  };

	  public GoalDataSource(Context context) {
	    dbHelper = new SQLiteHelper(context);
	  }

	  public void open() throws SQLException {
		  
	    database = dbHelper.getWritableDatabase();
	    
	  }

	  public void close() {
	    dbHelper.close();
	  }


	  public Goal cursorToGoal(Cursor cursor) {
		  
		Goal goal = new Goal();
	    
	    // Target is read as text and Progress as an int, by position in allColumns.
	    goal.setId(cursor.getInt(0));
	    goal.setTitle(cursor.getString(1));
	    goal.setDescription(cursor.getString(2));
	    goal.setTarget(cursor.getString(3));
	    goal.setProgress(cursor.getInt(4));
	    
	    return goal;
	    
	  }
	  
	  
	  public List<Goal> getGoals() {
	    
		  List<Goal> Goals = new ArrayList<Goal>();

	    // No ordering is given, so goals come back in whatever order SQLite returns them.
	    Cursor cursor = database.query("Goal",
	        allColumns, null, null, null, null, null);

	    cursor.moveToFirst();
	    
	    while (!cursor.isAfterLast()) {
	    	
	      Goal goal = cursorToGoal(cursor);
	      
	      Goals.add(goal);
	      
	      cursor.moveToNext();
	    }
	    
	    // make sure to close the cursor
	    cursor.close();
	    
	    return Goals;
	    
	  }
	  
	  
	  public Goal createGoal(ContentValues values) {
		  
		  // Id must be present, or unboxing the returned Long throws.
		  long insertId = values.getAsLong("Id");
		  
		  StringBuilder columnList = new StringBuilder();
		  StringBuilder valueList = new StringBuilder();
		  // Every value is quoted as text. For Id 3, Title Ride, Description Go, Target 50 and
		  // Progress 20 the statement is INSERT INTO Goal (Id,Title,Description,Target,Progress)
		  // VALUES ('3','Ride','Go','50','20').
		  for(String s:allColumns){
			  columnList.append(s);
			  columnList.append(",");
			  
			  // Title and Description call toString directly, so both keys must be present.
			  if(s.equals("Title") || s.equals("Description"))
				  valueList.append(DatabaseUtils.sqlEscapeString(values.get(s).toString()));
			  else
				  valueList.append(DatabaseUtils.sqlEscapeString(String.valueOf(values.get(s))));
			  valueList.append(",");
		  }
		  columnList.deleteCharAt(columnList.length()-1);
		  valueList.deleteCharAt(valueList.length()-1);
		  String columns = new String(columnList);
		  String values_string = new String(valueList);

		  String query = "INSERT INTO Goal ("+columns+") VALUES ("+values_string+")";
		  
		  // An insert error is logged, and null is returned instead of a row.
		  try{
			  database.execSQL(query);
		  }catch(SQLException e) {
		      Log.e("stravel", "error with goal insert query", e);
		      return null;
		  }
		    
		    // Reads the row back by Id, so the caller gets the values as SQLite stored them.
		    Cursor cursor = database.query("Goal",
		        allColumns, "Id = "+insertId, null, null, null, null);

		    cursor.moveToFirst();
		    
		    Goal newGoal = cursorToGoal(cursor);
		    
		    cursor.close();
		    
		    return newGoal;
		  
		  
		}
	  
	  
	  public List<Integer> emptyGoals() {
		
		Cursor cursor = database.query("Goal",
				new String[]{"Id"}, null, null, null, null, null);
		
		List<Integer> oldGoals = new ArrayList<Integer>(); 

	    cursor.moveToFirst();
	    while (!cursor.isAfterLast()) {
	    	
	      // Returns the Ids present before deletion, narrowed from long to int.
	      oldGoals.add((int) cursor.getLong(0));
	      cursor.moveToNext();
	    }
	    // make sure to close the cursor
	    cursor.close();

	    
		database.delete("Goal", null, null);
		
		return oldGoals;
	  }
	  
	}
