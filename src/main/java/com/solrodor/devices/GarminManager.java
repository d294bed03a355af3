/*
 * Fetches step data from Garmin's wellness API using OAuth 1.0a credentials held by the inherited
 * OAuth manager. init creates one shared instance and refreshes its activity on later calls.
 * collectSteps signs a GET request covering the time from a start date until now and sends it
 * asynchronously with OkHttp. It then decodes the JSON array and folds consecutive summaries that
 * share a start time into one StepTrackerSteps entry. Results and failures go back through the
 * ManagerDelegate's complete call.
 */
package com.solrodor.devices;

import android.app.Activity;
import android.util.Log;

import com.google.api.client.auth.oauth.OAuthParameters;
import com.google.api.client.http.GenericUrl;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.solrodor.model.StepTrackerSteps;
import com.quamevo.android.auth.oauth.OAuthHmacCredential;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class GarminManager extends OAuthBasedManager {

  /**
   * Shared instance, which stays null until init runs, so getInstance returns null before then.
   */
  private static GarminManager ourInstance;

  public static GarminManager getInstance() {
    return ourInstance;
  }

  /**
   * The first call creates the instance; later calls keep the same instance but swap in the new
   * activity as its context.
   */
  public static void init(Activity activity) {
    if (ourInstance == null) {
      ourInstance = new GarminManager(activity);
    } else {
      ourInstance.setContext(activity);
    }
  }

  protected GarminManager(Activity activity) {
    super(activity);
  }

  @Override public OAuthFlavor getFlavor() {
    return OAuthFlavor.OAUTH_10A;
  }

  @Override public void collectSteps(final Date from, final ManagerDelegate delegate) {
    // Without a stored credential nothing can be signed, so failure is reported straight away.
    if (this.getCredential() == null) {
      delegate.complete(false, null);
      return;
    }

    OkHttpClient client = new OkHttpClient();
    Request request;
    // The query window ends at the moment of the call.
    final Date to = new Date();
    Log.v(TAG, "Collect steps from: " + from + ", to: " + to);
    final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
    try {
      GenericUrl url = new GenericUrl(API_URL);
      // The API takes whole seconds, and integer division drops the milliseconds; for example,
      // 1500000000999 ms becomes 1500000000.
      url.set("uploadStartTimeInSeconds", from.getTime() / 1000);
      url.set("uploadEndTimeInSeconds", to.getTime() / 1000);
      Log.v(TAG, "using url " + url.toString());
      String header;
      try {
        // the OAuth parameters are only reachable through the credential's private field
        Field f = OAuthHmacCredential.class.getDeclaredField("authorizer");
        f.setAccessible(true);
        OAuthParameters parameters = (OAuthParameters) f.get((OAuthHmacCredential) this.getCredential());
        // A fresh nonce and timestamp are set for each request. The signature covers the method
        // and the full URL, including both time parameters, so the query must not change after
        // signing.
        parameters.computeNonce();
        parameters.computeTimestamp();
        parameters.version = "1.0";
        parameters.computeSignature("GET", url);
        header = parameters.getAuthorizationHeader();
        Log.v(TAG, "Authorization header set");
      } catch (Exception e) {
        // Any reflection or signing error ends the call with a failure report.
        Log.wtf(TAG, "Introspection failed", e);
        delegate.complete(false, null);
        return;
      }
      request = new Request.Builder().url(url.toURL())
          .addHeader("Authorization", header).build();
      // enqueue returns at once; the callbacks below run later on an OkHttp worker thread, so the
      // delegate is called off the caller's thread.
      client.newCall(request).enqueue(new Callback() {
        @Override public void onFailure(Call call, IOException e) {
          Log.e(TAG, "garmin call failed", e);
          delegate.complete(false, null);
        }

        @Override public void onResponse(Call call, Response response) throws IOException {
          // The body is read in full here, because a response body can be consumed only once.
          String responseString = response.body().string();
          Log.v(TAG, " Received json response: " + responseString);
          // update steps
          GarminResponse[] summaries;
          try {
            // The reply is expected to be a JSON array of epoch summaries; malformed JSON is
            // reported as failure.
            summaries = gson.fromJson(responseString, GarminResponse[].class);
          } catch (JsonSyntaxException e) {
            Log.e(TAG, "json decode failed", e);
            delegate.complete(false, null);
            return;
          }
          // Gson yields null for an empty body, and that case is treated as failure rather than as
          // an empty result.
          if (summaries == null) {
            delegate.complete(false, null);
            return;
          }
          List<StepTrackerSteps> inserted = new ArrayList<StepTrackerSteps>();
          Log.v(TAG, "Received summaries: " + summaries.length);
          // Merging only compares against the last added entry, so equal start times that are not
          // adjacent stay separate. For example, two adjacent summaries at 3600 s, one with 120
          // steps and 900 s and one with 80 steps and 900 s, give one entry of 200 steps and 1800
          // s.
          for (GarminResponse summary : summaries) {
            // we skip summaries with no steps
            if (summary.steps > 0) {
              // startTimeInSeconds is a long, so the conversion to milliseconds is done in long
              // arithmetic.
              Date date = new Date(summary.startTimeInSeconds * 1000);
              Log.v(TAG, "Received steps, start: " + date + ", count: " + summary.steps);
              StepTrackerSteps step = null;
              if (inserted.size() > 0) {
                // if new date is same than last inserted date as StepTrackerSteps
                // we merge it
                StepTrackerSteps last = inserted.get(inserted.size() - 1);
                if (last.date.equals(date)) {
                  step = last;
                  step.count = step.count + summary.steps;
                  step.duration = step.duration + summary.durationInSeconds;
                }
              }
              // if new date creates new StepTrackerSteps one
              if (step == null) {
                step = new StepTrackerSteps();
                step.date = date;
                step.count = summary.steps;
                step.duration = summary.durationInSeconds;
                inserted.add(step);
              }
            }
          }
          // done return data to delegate
          delegate.complete(true, inserted);
        }
      });
    } catch (JsonSyntaxException e) {
      Log.e(TAG, "json decode failed", e);
      delegate.complete(false, null);
    }
  }

  @Override public String getAuthorizationServerURL() {
    return "https://connect.garmin.com/oauthConfirm";
  }

  @Override public String getClientID() {
    return "YOUR_CLIENT_ID";
  }

  @Override public String getClientSecret() {
    return "YOUR_CLIENT_SECRET";
  }

  @Override public String getCredentialsStorePreferencesFile() {
    return "garmin-tokens";
  }

  @Override public String getOAuthCallbackURL() {
    return "https://localhost/Callback";
  }

  @Override public String getRequestTokenURL() {
    return "https://connectapi.garmin.com/oauth-service-1.0/oauth/request_token";
  }

  /**
   * No scopes are requested.
   */
  @Override public String[] getScopes() {
    return null;
  }

  @Override public String getTokenServerURL() {
    return "https://connectapi.garmin.com/oauth-service-1.0/oauth/access_token";
  }

  /**
   * Epochs endpoint that collectSteps queries with upload-time bounds.
   */
  private static final String API_URL = "https://healthapi.garmin.com/wellness-api/rest/epochs";

  /**
   * Gson fills these fields by matching JSON keys to field names; collectSteps reads only steps,
   * startTimeInSeconds and durationInSeconds.
   */
  static class GarminResponse {
    int activeKilocalories;
    int activeTimeInSeconds;
    String activityType;
    float distanceInMeters;
    int durationInSeconds;
    String intensity;
    float met;
    long startTimeInSeconds;
    int startTimeOffsetInSeconds;
    int steps;
    String summaryId;
  }
}
