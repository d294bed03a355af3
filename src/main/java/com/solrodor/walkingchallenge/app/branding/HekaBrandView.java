/*
 * Image view that shows the current theme's branding image, scaled to fit and centered with its
 * aspect ratio kept.
 */
package com.solrodor.walkingchallenge.app.branding;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.solrodor.helpers.ImageHelper;
import com.solrodor.model.Theme;
import com.solrodor.services.ThemeService;

public class HekaBrandView extends ImageView {

    public HekaBrandView(Context context) {
        super(context);
        initialize();
    }

    public HekaBrandView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public HekaBrandView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    /**
     * Every constructor runs this, so the view is themed whether it is built in code or inflated
     * from XML. Loading happens only when the theme reports a logo URL; otherwise the view keeps
     * any image it already has.
     */
    private void initialize() {
        ThemeService t = new ThemeService(getContext());
        Theme theme = t.getCurrentTheme();

        if (theme.getLogoUrl() != null) {
            ImageHelper.loadImagefromUrl(getContext(), theme.getBrandingImageURL(), this);
        }

        // center the image, but keep the aspect ratio
        setAdjustViewBounds(true);
        setScaleType(ImageView.ScaleType.FIT_CENTER);
    }
}
