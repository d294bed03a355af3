/*
 * Connects the app to a Garmin account through the server and pulls step history through it.
 * Before connecting or reading history, the code asks the server whether the current user is
 * already linked. If so, the device is marked connected; if not, the inherited server flow starts,
 * using the connection path built from the user's email. History reads hand the download to a
 * steps-block service, starting from the newest locally stored block, and report progress and
 * completion to the tracker's delegate. All work runs through asynchronous REST callbacks, and the
 * constructor's activity supplies the context for every service call.
 */
package com.solrodor.devices;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.solrodor.helpers.ImageHelper;
import com.solrodor.model.ModelManager;
import com.solrodor.model.StepsBlock;
import com.solrodor.model.rest.RestGarmin;
import com.solrodor.services.AbstractService;
import com.solrodor.services.ServiceDelegate;
import com.solrodor.services.stepsblock.StepsBlockService;
import com.solrodor.services.user.UserService;

import java.sql.SQLException;
import java.util.Date;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * <p>Supports device integration for the Garmin fitness device.</p>
 */
public class Garmin extends ServerConnectedTracker {

  /**
   * <p>This device's name.</p>
   */
  public static final String NAME = "Garmin";

  /**
   * <p>This device's icon.</p>
   */
  public static final int ICON = ImageHelper.getResId("garmin_logo_on_w");

  /**
   * <p>Get the current user's email.</p>
   *
   * @return Current user email.
   */
  public String getEmail() {
    // A new UserService is built on each call from the stored context, and the email it returns
    // feeds the connection path.
    UserService userService = new UserService(getContext());
    return userService.getCurrentUser().getEmail();
  }

  /**
   * <p>Constructor for Garmin.</p>
   *
   * @param activity Current context.
   */
  public Garmin(Activity activity) {
    // The activity becomes the context that getContext returns for every later REST, user and
    // steps service call.
    super.setContext(activity);
  }


  @Override public String getConnectionPath() {
    return "/garmin/connect?email=" + Uri.encode(this.getEmail());
  }

  /**
   * With success true, the server check is skipped and the inherited connection flow runs
   * directly; with false, the check in connect(handler) runs first.
   */
  public void connect(final DeviceConnectionHandler handler, final boolean success) {
    if (success) {
      super.connect(handler);
    } else {
      this.connect(handler);
    }
  }

  @Override
  public void connect(final DeviceConnectionHandler handler) {
    ModelManager modelManager = ModelManager.getInstance(getContext());
    RestGarmin garmin = modelManager.getRest().getRestGarmin();
    // The server is asked first, so an already linked account is reported at once without
    // restarting the inherited connection flow.
    garmin.checkConnected(new Object(), new Callback<RestGarmin.ConnectResponse>() {
      @Override public void success(RestGarmin.ConnectResponse connectResponse, Response response) {
        Log.v(TAG, "Connect check success {isConnected: " + connectResponse.isConnected + "}");
        if (connectResponse.isConnected) {
          Garmin.this.setConnected(true);
          handler.onComplete(Garmin.this);
        } else {
          // The account is not linked yet, so the inherited connection flow starts with the same
          // handler.
          Garmin.super.connect(handler);
        }
      }

      @Override public void failure(RetrofitError error) {
        Log.e(TAG, "Connect check failed", error);
      }
    });
  }

  /**
   * Unlinks the account on the server. The handler is optional and receives this device on success
   * or null on failure, so callers can tell the two outcomes apart.
   */
  public void disconnect(final DeviceConnectionHandler handler) {
    ModelManager modelManager = ModelManager.getInstance(getContext());
    RestGarmin garmin = modelManager.getRest().getRestGarmin();
    garmin.disconnect(new Object(), new Callback<Response>() {
      @Override public void success(Response response, Response response2) {
        Log.v(TAG, "Disconnect success");
        Garmin.this.setConnected(false);
        if (handler != null) {
          handler.onComplete(Garmin.this);
        }
      }

      @Override public void failure(RetrofitError error) {
        Log.e(TAG, "Disconnect failed", error);
        if (handler != null) {
          handler.onComplete(null);
        }
      }
    });
  }

  /**
   * Each call re-checks the link first; every exit path shown here ends in historyStepsExtracted,
   * with a null date whenever no download completed.
   */
  @Override public void startReadPedometerHistory(final Date feetchAfterDate) {
    ModelManager modelManager = ModelManager.getInstance(getContext());
    RestGarmin garmin = modelManager.getRest().getRestGarmin();
    garmin.checkConnected(new Object(), new Callback<RestGarmin.ConnectResponse>() {
      @Override public void success(RestGarmin.ConnectResponse connectResponse, Response response) {
        Log.v(TAG, "Connect check success {isConnected: " + connectResponse.isConnected + "}");
        if (connectResponse.isConnected) {
          final StepsBlockService stepsBlockService = new StepsBlockService(getContext());
          // The delegate is attached before collection starts so the service's progress and
          // completion events reach it.
          stepsBlockService.setServiceDelegate(new ServiceDelegate() {
            @Override public void serviceProgress(AbstractService abstractService, int progress) {
              // Service progress is divided by 100, so 40 becomes 0.4, and it is passed on with 0
              // as the third argument.
              getDelegate().historyStepsProgress(Garmin.this, progress / 100.0, 0);
            }

            @Override public void serviceFinished(AbstractService abstractService) {
              StepsBlock mostRecent = null;
              try {
                // The newest block is read again after collection, so the delegate receives the
                // start of the latest stored data, or null when none is found or the query fails.
                mostRecent = stepsBlockService.findMostRecentStepsBlockFor(null);
              } catch (SQLException e) {
                Log.e(TAG, "Cannot find new most recent steps block", e);
              }
              getDelegate().historyStepsExtracted(Garmin.this, null, (mostRecent != null) ? mostRecent.getStart() : null);
            }

            @Override public void serviceFailed(AbstractService abstractService, String failureReason) {
              getDelegate().historyStepsExtracted(Garmin.this, null, null);
            }
          });
          try {
            // The newest local block sets the download start, so only data newer than what is
            // stored is requested.
            StepsBlock lastMostRecent = stepsBlockService.findMostRecentStepsBlockFor(null);
            if (lastMostRecent != null) {
              // only query from server more recent data
              Log.v(TAG, "Querying steps blocks more recent than " + lastMostRecent.getStart());
              stepsBlockService.collectStepsBlocksFromServer(lastMostRecent.getStart());
            } else {
              // query from server all data
              Log.v(TAG, "Local database does not contain any steps blocks");
              // Date(0) is the start of the epoch, so with no local blocks the whole server
              // history is requested.
              stepsBlockService.collectStepsBlocksFromServer(new Date(0));
            }
          } catch (SQLException e) {
            Log.e(TAG, "Cannot find most recent steps block", e);
            // Without a known start point no download is attempted, and completion is reported
            // with a null date.
            getDelegate().historyStepsExtracted(Garmin.this, null, null);
          }
        } else {
          // The server reports the account as no longer linked, so the local flag is cleared
          // before reporting.
          Garmin.this.setConnected(false);
          getDelegate().historyStepsExtracted(Garmin.this, null, null);
        }
      }

      @Override public void failure(RetrofitError error) {
        Log.e(TAG, "Connect check failed", error);
        getDelegate().historyStepsExtracted(Garmin.this, null, null);
      }
    });
  }

  @Override
  public String getSuccessPath() {
    return "/auth/garmin/callback";
  }

  @Override
  public String getName() {
    return Garmin.NAME;
  }

  /**
   * <p>Checks if a given device is the Garmin fitness device.</p>
   *
   * @param name A device name.
   * @return True if the device is Garmin, false otherwise.
   */
  static public boolean is(String name) {
    // Exact, case-sensitive comparison against NAME; a null name gives false.
    return Garmin.NAME.equals(name);
  }
}
