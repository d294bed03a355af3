/*
 * Manages events stored in the local database. It can read all events or the one flagged current,
 * move the current flag, and replace the whole table with a list fetched from the server. Writes
 * that touch several rows run inside one SQLite transaction taken from the model, so they are
 * committed together or rolled back together. Download results are reported asynchronously through
 * the delegate inherited from AbstractService.
 */
package com.solrodor.services;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.solrodor.model.Event;
import com.solrodor.model.HekaModel;
import com.solrodor.model.rest.RestEvent;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * EventService encapsulates all operations that can be performed with the Events
 * Currently included: download, store and delete in bulk; query all; query current and change current
 * 
 */

public class EventService extends AbstractService {

    private static final String TAG = EventService.class.getSimpleName() ;

    public EventService(Context context) {
        super(context);
    }

    public List<Event> getAllEvents() 
    {
        // Stays null if the query throws, so callers get null rather than an empty list on a
        // database error.
        List<Event> events = null ;
        try {
            events = this.getModel().getEventDao().queryForAll();
        } catch (SQLException e) {
            Log.e(TAG, "No events can be queried", e) ;
        }

        return events ;
    }

    public Event getCurrentEvent() 
    {
        Event currentEvent = null ;
        try {
            // Takes the first row flagged current. The result is null when no row is flagged or
            // the query fails.
            List<Event> events = this.getModel().getEventDao().queryForEq("current", true) ;
            if(events.size()>0) currentEvent = events.get(0) ;
            else Log.i(TAG, "No current event in the local DB") ;
            
            
        } catch (SQLException e) {
            Log.e(TAG, "No current event can be queried", e) ;
        }

        return currentEvent ;
    }

    public void makeCurrent(Event newCurrentEvent)
    {
        // Clearing every flag and setting the new one inside one transaction means a failure
        // partway through leaves the earlier flags as they were.
        SQLiteDatabase db = getModel().getWritableDatabase();
        db.beginTransaction();
        try {
            Dao<Event,Integer> eventDao = getModel().getEventDao();
            List<Event> events = eventDao.queryForAll();
            for(Event e : events)
            {
                e.setCurrent(false);
                eventDao.update(e);
            }
            // The event is saved with update, which matches by id, so it must already be stored to
            // be changed.
            newCurrentEvent.setCurrent(true);
            eventDao.update(newCurrentEvent);
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (SQLException e) {
            Log.e(TAG, "Event cannot be made current", e) ;
            // Ending without setTransactionSuccessful rolls back the flags cleared so far.
            db.endTransaction();
        }
    }

    public void downloadEvents() 
    {
        getRest().getRestEvent().get("wc", new Callback<RestEvent.EventList>() {        
            @Override
            public void success(RestEvent.EventList eventList, Response response) {

                // The delete and all inserts share one transaction. If the delete or any create
                // fails, nothing is committed and the previously stored events remain.
                SQLiteDatabase db = getModel().getWritableDatabase();
                db.beginTransaction();

                boolean isSuccess = deleteAllEvents();
                for(Event e : eventList.getEvents())
                {

                    try {
                        getModel().getEventDao().create(e);
                    } catch (SQLException err) {
                        isSuccess=false;
                        Log.e(TAG, "Event could not be saved", err) ;
                    }
                }

                if(isSuccess){
                    db.setTransactionSuccessful();
                }
                db.endTransaction();  

                // The delegate is notified only after the transaction has ended, so it sees the
                // final committed or rolled-back state.
                if(isSuccess) delegate.serviceFinished(EventService.this);
                else delegate.serviceFailed(EventService.this,"Events could not be saved");
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Log.e(TAG, "steps blocks could not be retrieved from the server") ;
                delegate.serviceFailed(EventService.this,"Events could not be retrieved from the server");
            }
        }) ; 
    }



    public boolean deleteAllEvents()
    {
        HekaModel model = this.getModel();
        // A delete builder with no where clause matches every row, so the prepared delete empties
        // the events table. Errors are logged and reported as false rather than thrown.
        DeleteBuilder<Event, Integer> deleteBuilder =  model.getEventDao().deleteBuilder();
        try {
            model.getEventDao().delete(deleteBuilder.prepare());
            return true ;
        } catch (SQLException e) {
            Log.e(TAG, "Event delete all error", e) ;
            return false ;
        }
    }



}
