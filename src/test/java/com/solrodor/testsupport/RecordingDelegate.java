/*
 * Counts finished reports, keeps only the latest failure message and collects every progress
 * percentage a service reports, so tests can poll done() and then assert on the results.
 */
package com.solrodor.testsupport;

import com.solrodor.services.AbstractService;
import com.solrodor.services.ServiceDelegate;

import java.util.ArrayList;
import java.util.List;

/**
 * Records what a service reports.
 */
public class RecordingDelegate implements ServiceDelegate {
    public int finished;
    public String failure;
    public final List<Integer> progress = new ArrayList<>();

    @Override
    public void serviceFinished(AbstractService service) {
        finished++;
    }

    @Override
    public void serviceFailed(AbstractService service, String message) {
        failure = message;
    }

    @Override
    public void serviceProgress(AbstractService service, int percentage) {
        progress.add(percentage);
    }

    /**
     * Turns true as soon as either a finish or a failure has arrived.
     */
    public boolean done() {
        return finished > 0 || failure != null;
    }
}
