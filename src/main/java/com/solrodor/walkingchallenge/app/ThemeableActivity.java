/*
 * Applies the theme from ThemeService to every activity built on this class: at creation the
 * primary color goes to the navigation bar, status bar and action bar, and the theme is kept in
 * currentTheme for later widget tinting. themeWidget tints with the secondary color and relies on
 * onCreate having set currentTheme first.
 */
package com.solrodor.walkingchallenge.app;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.solrodor.model.Theme;
import com.solrodor.services.ThemeService;

public class ThemeableActivity extends AppCompatActivity
{
    public Theme currentTheme;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ThemeService themeService = new ThemeService(this);
        currentTheme = themeService.getCurrentTheme();

        int colorId = currentTheme.getPrimaryColorId();
        // The primary value is used directly as a color int, not looked up as a resource.
        getWindow().setNavigationBarColor(colorId);

        getWindow().setStatusBarColor(colorId);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(colorId));
    }

    public void themeWidget(View v)
    {
        int secondaryColorId = currentTheme.getSecondaryColorId();

        if (v instanceof ProgressBar) {
            tintProgressBar((ProgressBar) v, secondaryColorId);
        } else if (v instanceof TabHost) {
            tintTabHost((TabHost) v, secondaryColorId);
        } else {
            // Any other view has its background wrapped and tinted, so it must have a background.
            Drawable wrappedDrawable = DrawableCompat.wrap(v.getBackground());
            DrawableCompat.setTint(wrappedDrawable, currentTheme.getSecondaryColorId());

            v.setBackground(wrappedDrawable);
        }
    }

    public void tintProgressBar(ProgressBar progressBar, int colorId) {
        progressBar.getProgressDrawable().setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        progressBar.setProgressTintList(ColorStateList.valueOf(colorId));
    }

    public void tintTabHost(TabHost tabHost, int colorId) {
        // By id rather than getTabWidget(): Robolectric's TabHost finds its tabs only once it is in
        // the activity's window, and fragments theme their views before that.
        TabWidget mTabWidget = (TabWidget) tabHost.findViewById(android.R.id.tabs);

        for (int i = 0; i < mTabWidget.getChildCount(); ++i) {
            View v = mTabWidget.getChildAt(i);

            // MULTIPLY blends the color with each tab's existing background instead of replacing
            // it.
            v.getBackground().setColorFilter(colorId, PorterDuff.Mode.MULTIPLY);
        }
    }
}
