package com.solrodor.services;

/**
 * Interface to be implemented by any class that will receive callbacks from the services
 * It follows the delegate OOP pattern.
 * 
 */

public interface ServiceDelegate {
    /**
     * Called once a service's async work ends well.
     */
    public void serviceFinished(AbstractService service) ;
    /**
     * Carries a user-facing message describing the failure.
     */
    public void serviceFailed(AbstractService service, String message) ;
    public void serviceProgress(AbstractService service, int percentage) ;
}
