/*
 * Process-wide holder that creates one HekaModel and one RestModel from the application context on
 * the first getInstance call, then hands the same pair to every later caller.
 */
package com.solrodor.model;

import android.content.Context;

import com.solrodor.model.rest.RestModel;

/** Manager to hold the HekaModel onto the application level 
 *  and not inside an activity
 *  Encapsulates singleton pattern
 *  */
public class ModelManager {

    private HekaModel model;
    private RestModel rest;
    private Context context;

    private static ModelManager ourInstance = null;

    public synchronized static ModelManager getInstance(Context ctx){
        if (ourInstance == null) {
            ourInstance = new ModelManager(ctx.getApplicationContext());
        }
        return ourInstance;
    }

    private ModelManager(Context ctx) {

        context = ctx;

        model = new HekaModel(context);
        // Opening the writable database here makes onCreate or onUpgrade run once, during the
        // first getInstance call.
        model.getWritableDatabase();

        rest = new RestModel(context);
    }

    public HekaModel getModel() {
        return model;
    }

    public RestModel getRest() {
        return rest;
    }

    public void refreshRestModel() {
        // Replaces the shared RestModel. Any caller still holding an earlier getRest result keeps
        // the old instance.
        this.rest = new RestModel(this.context);
    }
}
