/*
 * Keeps a downloaded theme in the local database and tracks whether its latest update has been
 * applied. getCurrentTheme reads the first stored theme, or stores and returns a default dated at
 * epoch zero. downloadTheme refreshes or replaces that row from the server inside a transaction
 * and reports through the delegate. installTheme marks a pending update as applied by copying
 * updatedAt into installedAt. Database errors outside the download callback's create and update
 * are rethrown as AssertionError.
 */
package com.solrodor.services;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.solrodor.model.Event;
import com.solrodor.model.HekaModel;
import com.solrodor.model.Theme;
import com.solrodor.model.rest.RestTheme;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A class responsible for Theme persistence.
 * 
 * Once downloaded, the theme is available all the time even when the device is offline
 * This is achieved by storing the theme in an SQLite DB.
 * 
 */

public class ThemeService extends AbstractService {

    private static final String TAG = ThemeService.class.getSimpleName();

    public ThemeService(Context context) {
        super(context);
    }

    public Theme getCurrentTheme() {
        try {
            // Only the first row is used. When the table is empty a default theme is created and
            // persisted, so later calls return that stored row.
            List<Theme> l = getModel().getThemeDao().queryForAll() ;
            Theme theme;
            if (l.size() > 0) {
                theme = l.get(0);
            } else {
                theme = createFallbackTheme();
            }
            return theme;
        } catch (SQLException e) {
            Log.e(TAG, "Get current theme failed", e);
            // SQL failures become an unchecked AssertionError, so callers need no SQLException
            // handling, but the error propagates to them.
            throw new AssertionError(e);
        }
    }

    public String[] getCustomLabels() {
        // Returns a new empty array, not null.
        String[] ret = {};
        return ret;
    }

    public String getWelcomeEvent() {
        return null;
    }

    public boolean deleteAllThemes() {
        HekaModel model = this.getModel();
        DeleteBuilder<Theme, Integer> deleteBuilder = model.getThemeDao()
                .deleteBuilder();
        try {
            // Failures are thrown instead of returned, so this method returns true whenever it
            // returns at all.
            model.getThemeDao().delete(deleteBuilder.prepare());
            return true;
        } catch (SQLException e) {
            Log.e(TAG, "Theme delete all error", e);
            throw new AssertionError(e);
        }
    }

    public boolean installTheme() {
        Theme currentTheme = getCurrentTheme();
        // Equal dates mean the stored update is already applied. A freshly created fallback theme
        // has both dates at epoch zero, so it returns false here.
        if (currentTheme == null
                || currentTheme.getUpdatedAt().equals(
                        currentTheme.getInstalledAt()))
            return false;
        // Example: with updatedAt T2 and installedAt T1, installedAt becomes T2 and true is
        // returned. A second call then sees equal dates and returns false.
        currentTheme.setInstalledAt(currentTheme.getUpdatedAt());
        try {
            getModel().getThemeDao().update(currentTheme);
        } catch (SQLException e) {
            Log.e(TAG, "Theme install failed", e);
            throw new AssertionError(e);
        }
        return true;
    }

    @SuppressWarnings("unused")
    public void downloadTheme(Event event) {
        RestTheme rest = getRest().getRestTheme();

        // With no activation code the method only logs and returns, and the delegate is never
        // called.
        if (event.getActivationCode() == null) {
            Log.e(TAG, "Could not download theme because event activationCode is null");
            return;
        }

        rest.download(event.getActivationCode(), "wc",
                new Callback<RestTheme.Wrapper>() {
                    @Override
                    public void success(RestTheme.Wrapper themeWrapper, Response response) {
                        SQLiteDatabase db = getModel().getWritableDatabase();
                        db.beginTransaction();
                        boolean isSuccess = false;
                        Theme currentTheme = getCurrentTheme();
                        // For the same theme id, copying the stored installedAt and localId makes
                        // update overwrite the existing row while keeping its installed state. A
                        // changed updatedAt therefore leaves an update pending for installTheme.
                        if(currentTheme != null && themeWrapper.theme.getId() == currentTheme.getId()) {
                            themeWrapper.theme.setInstalledAt(currentTheme.getInstalledAt());
                            themeWrapper.theme.setLocalId(currentTheme.getLocalId());
                            try {
                                getModel().getThemeDao().update(themeWrapper.theme);
                                isSuccess = true;
                            } catch (SQLException err) {
                                Log.e(TAG, "Theme could not be saved", err);
                            }
                        } else {
                            // For a different theme, the table is cleared before the new theme is
                            // created. Because deleteAllThemes throws instead of returning false,
                            // success here depends only on create.
                            boolean deleted = deleteAllThemes();
                            try {
                                getModel().getThemeDao().create(themeWrapper.theme);
                                isSuccess = deleted;
                            } catch (SQLException err) {
                                Log.e(TAG, "Theme could not be saved", err);
                            }
                        }

                        // Without setTransactionSuccessful, endTransaction rolls back the delete,
                        // create or update made above.
                        if (isSuccess) {
                            db.setTransactionSuccessful();
                        }
                        db.endTransaction();

                        if (isSuccess)
                            delegate.serviceFinished(ThemeService.this);
                        else
                            delegate.serviceFailed(ThemeService.this, "Theme could not be saved");
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        Log.e(TAG, "Theme could not be retrieved from the server");
                        delegate.serviceFailed(ThemeService.this,
                                "Theme could not be retrieved from the server");
                    }
                });
    }

    /**
     * Create a default Theme object
     * 
     * @return Theme
     * @throws SQLException
     */
    private Theme createFallbackTheme() throws SQLException {
        Theme theme = new Theme();
        // Both dates are epoch zero and therefore equal, so installTheme treats this default as
        // having nothing to install.
        Date date = new Date(0);
        theme.setInstalledAt(date);
        theme.setUpdatedAt(date);
        getModel().getThemeDao().create(theme);
        return theme;
    }

}
