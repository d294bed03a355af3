/*
 * Robolectric tests of the step-booster flow: the dashboard button opens the QR scanner, a code is
 * read from a camera frame or typed in, and the result is shown in a dialog tagged ANALYZE_ERROR,
 * whether the code is granted or rejected. A granted code stores a ticket and adds its boost to
 * today's steps, and unsent tickets upload when the dashboard starts. The camera is fed through
 * CameraKitView's static frame, set to a PNG of a QR code, which the after hook clears. The static
 * helpers are package-visible, so other tests can open the scanner, wait for a started screen and
 * read dialogs the same way.
 */
package com.solrodor.walkingchallenge.app.scanqr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.camerakit.CameraKitView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.solrodor.model.Theme;
import com.solrodor.model.Ticket;
import com.solrodor.model.TicketCode;
import com.solrodor.services.ThemeService;
import com.solrodor.services.qr.AnalyzeQRService;
import com.solrodor.services.stepsblock.LocalDate;
import com.solrodor.services.stepsblock.StepsBlockService;
import com.solrodor.services.ticket.TicketService;
import com.solrodor.testsupport.AppTestCase;
import com.solrodor.testsupport.RecordingDelegate;
import com.solrodor.walkingchallenge.app.R;
import com.solrodor.walkingchallenge.app.dashboard.DashboardActivity;
import com.solrodor.walkingchallenge.app.dashboard.DashboardTest;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The dashboard's step-booster button, the code scan by camera and by typing, the upload of the
 * tickets it grants and the online result screen.
 */
public class StepBoosterTest extends AppTestCase {

    @After
    public void noPicture() {
        // The frame is static, so clearing it keeps one test's code out of the next test's camera.
        CameraKitView.setFrame(null);
    }

    /** PNG bytes of a picture holding the QR code of the text, as the camera would see it. */
    static byte[] qrPicture(String text) throws Exception {
        // Encodes the text into a 240 by 240 grid; each set module becomes an opaque black pixel
        // and each clear one opaque white.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        Bitmap bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 240; x++) {
            for (int y = 0; y < 240; y++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value does not affect the code's pixels.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    /** Opens the dashboard and presses its step-booster button; returns the intent it starts. */
    static Intent stepBooster() {
        FragmentActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        ImageView button = dashboard.findViewById(R.id.tevaStepBooster);
        assertEquals(View.VISIBLE, button.getVisibility());
        // The theme's scan button image is loaded on a thread of its own
        waitFor(() -> button.getDrawable() != null);
        button.performClick();
        return started(ScanQRActivity.class.getName());
    }

    /** Waits for the app to start the screen (its class, or its action for another app's) and returns its intent. */
    static Intent started(String screen) {
        // peekNextStartedActivity leaves the intent queued, so the check can run until the match
        // appears. An explicit intent is matched by class name and an implicit one by action.
        waitFor(() -> {
            Intent next = shadowOf(app()).peekNextStartedActivity();
            return next != null && screen.equals(next.getComponent() != null ? next.getComponent().getClassName() : next.getAction());
        });
        // Consumes the intent so a later call sees the next screen started.
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Opens the scanner with the camera looking at the code and lets one capture run. */
    static FragmentActivity scan(Intent intent, String code) throws Exception {
        // The camera permission must be in place before the scanner is built.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        CameraKitView.setFrame(qrPicture(code));
        FragmentActivity scan = Robolectric.buildActivity(ScanQRActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        return scan;
    }

    static AlertDialog dialog(FragmentActivity activity, String tag) {
        // Waits for the tagged fragment, then assumes it is a DialogFragment showing an
        // AlertDialog.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void aScannedBoosterCodeOfADownloadedThemesEventGrantsItsTicketAndBoost() throws Exception {
        register("scan@i9.example", "Scan", "TEAMSTEPS");
        DashboardTest.installTheme("TEAMSTEPS");
        FragmentActivity scan = scan(stepBooster(), "TEAM-BOOST");

        AlertDialog dialog = dialog(scan, "ANALYZE_ERROR");
        // Success is reported in the dialog tagged ANALYZE_ERROR too.
        assertEquals("Congratulations, your step count for today has been boosted by 300 steps", message(dialog));
        List<Ticket> tickets = new TicketService(app()).findUnsynchronizedTickets();
        assertEquals(1, tickets.size());
        assertEquals("TEAM-BOOST", tickets.get(0).getValue());
        assertEquals(Integer.valueOf(300), tickets.get(0).getBooster());
        // Today's sum equals the boost alone, 300, so the ticket's booster is the only source of
        // steps.
        assertEquals(Integer.valueOf(300), new StepsBlockService(app()).getStepSumsByDay().get(LocalDate.getToday()));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing OK after a success closes the scanner.
        assertTrue(scan.isFinishing());
    }

    @Test
    public void aTypedCodeTakesTheSamePathAndAnEmptyOneDoesNothing() throws Exception {
        register("type@i9.example", "Type");
        ThemeService themes = new ThemeService(app());
        Theme theme = themes.getCurrentTheme();
        theme.setScanUsesTextInput(true);
        // The flag is saved through the DAO before the scanner is built, so the scanner reads it
        // and hides the camera view.
        themes.getModel().getThemeDao().update(theme);
        FragmentActivity scan = Robolectric.buildActivity(ScanQRActivity.class, stepBooster()).setup().get();
        assertEquals(View.GONE, scan.findViewById(R.id.scanner).getVisibility());
        TextView input = scan.findViewById(R.id.ticketTextInput);
        View submit = scan.findViewById(R.id.submitButton);

        submit.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // An empty submit shows no dialog.
        assertNull(scan.getSupportFragmentManager().findFragmentByTag("ANALYZE_ERROR"));

        input.setText("CITY-WALK");
        submit.performClick();
        AlertDialog error = dialog(scan, "ANALYZE_ERROR");
        assertEquals("Scan a booster code", ((TextView) error.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(app().getString(R.string.error_invalid_code), message(error));
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After a rejected code, OK leaves the scanner open.
        assertFalse(scan.isFinishing());

        input.setText("CITY-BOOST");
        submit.performClick();
        assertEquals("Congratulations, your step count for today has been boosted by 500 steps", message(dialog(scan, "ANALYZE_ERROR")));
        // One ticket: the rejected code created none.
        assertEquals(1, new TicketService(app()).getTicketCount());
    }

    @Test
    public void unsentTicketsUploadWhenTheDashboardStarts() {
        register("upload@i9.example", "Upload");
        TicketService service = new TicketService(app());
        TicketCode code = service.findTicketCodeByCode("CITY-BOOST");
        // Both tickets share one ticket code, but only one value is genuine.
        for (String value : new String[]{"CITY-BOOST", "CITY-FORGED"}) {
            Ticket ticket = new Ticket();
            ticket.setGrantTime(new Date());
            ticket.setValue(value);
            ticket.setTicketCode(code);
            ticket.setAttendance(service.getAttendance());
            service.createTicket(ticket);
        }

        Robolectric.buildActivity(DashboardActivity.class).setup();
        // Dashboard start uploads the unsent tickets; waiting until none remain unsynchronized.
        waitFor(() -> service.findUnsynchronizedTickets().isEmpty());

        List<Ticket> kept = new ArrayList<>(service.getAttendance().getTickets());
        assertEquals(1, kept.size());
        assertEquals("CITY-BOOST", kept.get(0).getValue());
        // Only the genuine ticket stays on the attendance, with an id above zero.
        assertTrue(kept.get(0).getId() > 0);
    }

    @Test
    public void theOnlineResultScreenShowsTheServersAnswer() {
        register("online@i9.example", "Online");
        AnalyzeQRService service = new AnalyzeQRService(app());
        RecordingDelegate delegate = new RecordingDelegate();
        service.setServiceDelegate(delegate);
        service.analyzeCode("CITY-BOOST");
        // The analysis runs off the main thread; the delegate records when it has finished.
        waitFor(delegate::done);
        assertEquals(1, delegate.finished);

        FragmentActivity result = Robolectric.buildActivity(ScanQRResponseActivity.class,
                new Intent(app(), ScanQRResponseActivity.class).putExtra("Response", service.lastResponse)).setup().get();
        assertEquals("Congratulations, your scan was successful", text(result, R.id.congratulations));
        assertEquals("500", text(result, R.id.totalStepsValue));
        assertEquals("0.23 Miles", text(result, R.id.distanceValue));
        assertEquals(String.valueOf(service.lastResponse.getRank().rank), text(result, R.id.standingValue));
        assertEquals("1 ticket", text(result, R.id.ticketsValue));
        // The goal is 76,000 steps, and 76,000 - 500 = 75,500 remain.
        assertEquals("Only 75,500 away from the Walking Challenge goal of 76K steps.", text(result, R.id.exceeded));
        assertEquals(Integer.valueOf(500), new StepsBlockService(app()).getStepSumsByDay().get(LocalDate.getToday()));
        result.findViewById(R.id.done_button).performClick();
        assertTrue(result.isFinishing());
    }

    private static String text(FragmentActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void afterAFailedScanOkScansOn() throws Exception {
        register("okay@i9.example", "Okay");
        FragmentActivity scan = scan(new Intent(app(), ScanQRActivity.class), "CITY-WALK");
        AlertDialog error = dialog(scan, "ANALYZE_ERROR");
        assertEquals(app().getString(R.string.error_invalid_code), message(error));
        // The frame is swapped before OK, so the capture that resumes reads the new code.
        CameraKitView.setFrame(qrPicture("CITY-BOOST"));
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets one more capture run, as in scan.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertEquals("Congratulations, your step count for today has been boosted by 500 steps", message(dialog(scan, "ANALYZE_ERROR")));
    }
}
