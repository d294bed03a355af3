/*
 * Base for services. It keeps the Android context used to reach the shared model and REST objects
 * through ModelManager, and the delegate that subclasses call when asynchronous work finishes or
 * fails.
 */
package com.solrodor.services;

import android.content.Context;

import com.solrodor.model.HekaModel;
import com.solrodor.model.ModelManager;
import com.solrodor.model.rest.RestError;
import com.solrodor.model.rest.RestModel;

import retrofit.RetrofitError;

/**
 * Abstract class from which all Services should extend. It holds the 'delegate' attribute.
 * 
 */

public abstract class AbstractService {

    /**
     * Stays null until setServiceDelegate is called. Subclasses call it from their download
     * callbacks, so set it before starting a download.
     */
    public ServiceDelegate delegate = null ;
    private Context context ;
    
    public AbstractService(Context context)
    {
        this.context = context ;
    }
    
    public HekaModel getModel()
    {        
        return ModelManager.getInstance(this.context).getModel() ;
    }
    
    protected RestModel getRest()
    {       
        return ModelManager.getInstance(this.context).getRest() ;
    }
    
    public void setServiceDelegate(ServiceDelegate delegate)
    {
        this.delegate = delegate ;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * The server's message body is parsed only when a response exists and its status equals the
     * expected one. For example, expecting 422 and getting 422 reads RestError.message; a missing
     * response or any other status returns the error's localized message.
     */
    protected String getErrorMessage(int status, RetrofitError retrofitError)
    {
        String defaultMessage = retrofitError.getLocalizedMessage() ;
        if(retrofitError.getResponse() == null) return defaultMessage ;
        if(retrofitError.getResponse().getStatus() != status) return defaultMessage ;

        RestError re = (RestError) retrofitError.getBodyAs(RestError.class);
        return re.message;
    }
    
}
