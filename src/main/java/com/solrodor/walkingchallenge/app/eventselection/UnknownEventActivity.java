/*
 * Starts an event download as soon as it is created and waits for the result. On success it opens
 * EventSelectionActivity with a fade transition; on failure it shows an OK dialog carrying the
 * error. Progress reports are ignored.
 */
package com.solrodor.walkingchallenge.app.eventselection;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.app.AppCompatActivity;

import com.solrodor.helpers.Dialogs;
import com.solrodor.services.AbstractService;
import com.solrodor.services.EventService;
import com.solrodor.services.ServiceDelegate;
import com.solrodor.walkingchallenge.app.R;

public class UnknownEventActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unknown_event);

        final EventService eventService = new EventService(this);
        // The delegate is set before downloadEvents is called, so the callbacks already have a
        // receiver when the service reports back.
        eventService.setServiceDelegate(new ServiceDelegate() {
            @Override
            public void serviceProgress(AbstractService service, int progress) {
            }

            @Override
            public void serviceFinished(AbstractService service) {
                Intent intent = new Intent(UnknownEventActivity.this, EventSelectionActivity.class);
                Bundle bundle = ActivityOptionsCompat.makeCustomAnimation(UnknownEventActivity.this, android.R.anim.fade_in, android.R.anim.fade_out).toBundle();
                startActivity(intent, bundle);
            }

            @Override
            public void serviceFailed(AbstractService service, String error) {
                Dialogs.OkDialog failureDialog = new Dialogs.OkDialog();
                failureDialog.setMessage("Event download failed", error);
                // The "EVENT_DOWNLOAD" tag names the dialog within the support fragment manager.
                failureDialog.show(getSupportFragmentManager(), "EVENT_DOWNLOAD");
            }
        });
        eventService.downloadEvents();
    }
}
