/*
 * Fragment that shows a branding footer image taken from the current theme. When the theme has a
 * footer URL, tapping the image opens that URL in WebViewActivity, with the theme's URL title
 * passed along when it is not blank. Each value is read once when the view is created.
 */
package com.solrodor.walkingchallenge.app.branding

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.solrodor.helpers.ImageHelper
import com.solrodor.services.ThemeService
import com.solrodor.walkingchallenge.app.R
import com.solrodor.helpers.WebViewActivity

class BrandingFooterFragment : Fragment() {

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? {

        val rootView = inflater.inflate(
                R.layout.fragment_branding_footer, container, false)

        val activity = getActivity()
        // When the fragment is not attached to an activity, the inflated layout is returned with
        // no image and no click handler.
        if(activity != null) {

            val currentTheme = ThemeService(activity).getCurrentTheme()
            val footerImageView = rootView.findViewById<ImageView>(R.id.footerImage)
            // A null or blank image field skips loading entirely.
            if(!currentTheme.brandingFooterImage.isNullOrBlank()) {
                ImageHelper.loadImagefromUrl(activity, currentTheme.brandingFooterImageURL, footerImageView)
            }

            if(!currentTheme.brandingFooterUrl.isNullOrBlank()) {
                // The listener captures this activity and this theme object, so a theme installed
                // later is seen only after the view is recreated.
                footerImageView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        val intent = Intent(activity, WebViewActivity::class.java)
                        // Title is added only when it is not blank, while ContentUrl is always
                        // passed.
                        if(!currentTheme.brandingFooterUrlTitle.isNullOrBlank()) {
                            intent.putExtra("Title", currentTheme.brandingFooterUrlTitle)
                        }
                        intent.putExtra("ContentUrl", currentTheme.brandingFooterUrl)
                        activity.startActivity(intent)
                    }
                })
            }

        }

        return rootView
    }

    companion object {
        private val TAG = BrandingFooterFragment::class.java.getSimpleName()
    }

}
