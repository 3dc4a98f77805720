/*
 * Runs one write against the app's SQLite database off the main thread. Each constructor records
 * which of three modes applies and opens a writable database from the shared MediaDatabaseHelper
 * instance. The modes are raw SQL, SQL with bound arguments, or a table update. doInBackground
 * then dispatches on that mode. If the database cannot be opened, it stays null and the task runs
 * nothing.
 */
package com.briverel.andmovie;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

public class DatabaseTask extends AsyncTask<String, Void, String> {
    private SQLiteDatabase database;
    private MediaDatabaseHelper dbHelper;
    private String sql;                 // For mode 0 and 1
    /**
     * Set once by the chosen constructor: 0 runs sql alone, 1 binds args into sql, 2 updates table
     * with values, whereClause and args.
     */
    private int mode;
    private ContentValues values;
    private String whereClause;
    private String table;
    private String[] args;
    Context context;

    // Mode 0
    public DatabaseTask(Context context, String query){
        mode = 0;
        this.sql = query;
        this.context = context;
        this.args = null;
        dbHelper = MediaDatabaseHelper.getInstance(context);
        try{
            this.database = dbHelper.getWritableDatabase();
        }catch (Exception ex){
            database = null;
            Log.e(DatabaseTask.class.getName(), ex.getMessage());
        }
    }

    // Mode 1
    public DatabaseTask(Context context, String query, String [] args){
        mode = 1;
        this.sql = query;
        this.context = context;
        dbHelper = MediaDatabaseHelper.getInstance(context);
        this.args = args;
        try{
            this.database = dbHelper.getWritableDatabase();
        }catch (Exception ex){
            database = null;
        }
    }

    // Mode 2
    public DatabaseTask(Context context, String tableName, ContentValues values, String whereClause, String [] args){
        mode = 2;
        this.context = context;
        this.values = values;
        this.whereClause = whereClause;
        dbHelper = MediaDatabaseHelper.getInstance(context);
        this.args = args;
        this.table = tableName;
        try{
            this.database = dbHelper.getWritableDatabase();
        }catch (Exception ex){
            database = null;
        }
    }

    @Override
    protected String doInBackground(String... strings){
        // An empty result marks that the constructor could not open a database, so no statement is
        // attempted.
        if(database == null){
            return "";
        }

        try{
            if(mode == 0){
                database.execSQL(sql);
            }else if(mode == 1){
                database.execSQL(sql, args);
            }else if(mode == 2){
                database.update(table, values, whereClause, args);
            }
        }catch (SQLException ex){
            ex.printStackTrace();
        }

        return "Executed";
    }

    @Override
    protected void onProgressUpdate(Void ... args){

    }

    @Override
    protected void onPostExecute(String args){

    }

    @Override
    protected void onPreExecute(){

    }
}
