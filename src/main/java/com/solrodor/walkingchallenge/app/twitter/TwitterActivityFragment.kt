/*
 * Runs a photo-then-tweet flow. On start it makes sure write permission for external storage is
 * held, then launches the camera to write into a new file exposed through a FileProvider URI. When
 * the camera returns, the photo is shown and the tweet button is enabled. Pressing the button
 * turns the image upright from its EXIF tag, halves it, stores it in the media store and opens the
 * Twitter composer with the host activity's handle, text and hashtag. The hasPhoto and
 * photoInProgress flags carry this state across repeated onStart calls. A cancelled camera, a
 * photo file that cannot be made, a denied permission or a finished composer each finishes the
 * host activity.
 */
package com.solrodor.walkingchallenge.app.twitter

import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.media.ExifInterface
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView

import com.solrodor.walkingchallenge.app.R
import com.solrodor.walkingchallenge.app.ThemeableFragment
import com.twitter.sdk.android.core.TwitterCore
import com.twitter.sdk.android.tweetcomposer.ComposerActivity

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

class TwitterActivityFragment : ThemeableFragment() {
    lateinit var tweetButton: Button
    lateinit var imageView: ImageView
    /**
     * Set just before the camera launches and read when the result arrives and when tweeting. It
     * always points at the camera's own file, never at the rotated copy.
     */
    private var photoURI: Uri? = null
    /**
     * True from camera launch until its result arrives, so a pending capture is not started again
     * while the camera is in front.
     */
    private var photoInProgress = false

    /**
     * Once true, onStart only re-enables the button instead of capturing again.
     */
    var hasPhoto = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Log.v(TAG, "Fragment created")
        val view: View = inflater.inflate(R.layout.fragment_twitter, container, false)
        imageView = view.findViewById<ImageView>(R.id.photo)
        tweetButton = view.findViewById<Button>(R.id.tweetButton)
        tweetButton.setOnClickListener { performTweet() }
        return view
    }

    override fun onStart() {
        super.onStart()
        Log.v(TAG,"Fragment started "+hasPhoto+" "+photoInProgress)
        // onStart also runs when returning from the camera or the composer; these flags keep that
        // from restarting the capture.
        if (hasPhoto || photoInProgress) {
            tweetButton.isEnabled = true
        } else {
            // When permission has to be asked for first, the capture is left to
            // onRequestPermissionsResult.
            if (!requestedStoragePermission())
                takePhoto()
        }
    }

    private fun takePhoto() {
        Log.v(TAG, "Take Photo")
        // Stays disabled until onActivityResult receives a photo.
        tweetButton.isEnabled = false
        val activity = activity
        if (activity != null) {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // Create the File where the photo should go
            var photoFile: File? = null
            try {
                photoFile = createImageFile(activity)
            } catch (ex: IOException) {
                // Error occurred while creating the File: the flow ends as when the camera is
                // cancelled.
                activity.finish()
            }

            // If file creation threw, photoFile is still null, so no camera is launched.
            if (photoFile != null) {
                photoURI = FileProvider.getUriForFile(activity,
                        "com.solrodor.walkingchallenge.acog.fileprovider",
                        photoFile)
                intent.putExtra("android.intent.extras.CAMERA_FACING", 1)
                intent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1)
                intent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true)
                // With EXTRA_OUTPUT the camera writes the full image to this URI rather than
                // returning a thumbnail in the result intent.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                photoInProgress = true
                startActivityForResult(intent, REQUEST_IMAGE_CAPTURE)
            }
        }
    }

    private fun performTweet() {
        // Runs off the main thread because the rotation step decodes, transforms and writes a
        // full-size bitmap.
        Thread {
            val activity = activity
            if (activity != null) {
                val theActivity = activity as TwitterActivity
                val twitterCore = TwitterCore.getInstance()
                val sessionManager = twitterCore.sessionManager
                val session = sessionManager.activeSession
                // For example, handle "@walk" and text "Done!" give "@walk Done!"; a null handle
                // leaves just the text.
                val tweetText = if (theActivity.twitterHandle != null)
                    theActivity.twitterHandle + " " + theActivity.twitterText
                else
                    theActivity.twitterText
                var uri: Uri? = photoURI
                if (uri != null)
                    // Falls back to the camera's own file when rotation fails and returns null.
                    uri = rotateImageUp(uri,theActivity.contentResolver) ?: uri
                val builder = ComposerActivity.Builder(this@TwitterActivityFragment.activity!!)
                        .session(session)
                        .image(uri)
                        .text(tweetText)
                theActivity.twitterHashtag?.let { builder.hashtags(it) }
                val intent = builder.createIntent()
                startActivityForResult(intent, REQUEST_TWEET)
            }
        }.start()
    }

    @Throws(IOException::class)
    private fun createImageFile(activity: Activity): File {
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(
                "JPEG_${timeStamp}_",   /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.v(TAG, "Received " + requestCode + " result = " + resultCode)
        // Closes any child activity still running under this request code before its result is
        // handled.
        activity?.finishActivity(requestCode)
        when (requestCode) {
            REQUEST_IMAGE_CAPTURE -> {
                photoInProgress = false
                if (resultCode == Activity.RESULT_OK) {
                    Log.v(TAG, "Received photo from camera")
                    photoURI?.let { uri ->
                        try {
                            activity?.let {
                                // Only the post happens on the new thread; setImageURI itself runs
                                // later on the view's UI thread.
                                Thread {
                                    imageView.post {
                                        imageView.setImageURI(uri)
                                    }
                                }.start()
                                hasPhoto = true
                                tweetButton.isEnabled = true
                            }
                        } catch (e: FileNotFoundException) {
                            Log.e(TAG, "file not found", e)
                        }
                    }
                } else {
                    Log.v(TAG, "No photo received from camera")
                    // Cancelling the camera ends the whole flow rather than leaving an empty
                    // screen.
                    activity?.finish()
                }
            }
            REQUEST_TWEET -> {
                Log.v(TAG, "Tweet request result " + resultCode)
                // Posted and cancelled tweets both end the flow.
                activity?.finish()
            }
        }
    }

    @Throws(IOException::class)
    private fun exifRotation(uri: Uri, cr: ContentResolver): Float {
        val inputStream = cr.openInputStream(uri)
        if (inputStream != null) {
            val exif = inputStream.use { ExifInterface(it) }
            val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL)
            // Only plain rotations are mapped; mirrored and unknown orientations fall to 0, so the
            // image is just scaled.
            return when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90.0F
                ExifInterface.ORIENTATION_ROTATE_180 -> 180.0F
                ExifInterface.ORIENTATION_ROTATE_270 -> 270.0F
                else -> 0.0F
            }
        } else {
            return 0.0F
        }
    }

    private fun rotateImageUp(sourceUri: Uri, cr: ContentResolver): Uri? {
        try {
            val rotation = exifRotation(sourceUri, cr)
            Log.v(TAG, "Image orientation = " + rotation)
            // Decodes the full image, rotates and halves it, then saves a new media-store entry
            // and parses the URI string it returns.
            val bitmap = MediaStore.Images.Media.getBitmap(cr, sourceUri)
            val rotatedBitmap = rotateBitmap(bitmap, rotation)
            bitmap.recycle()
            val rotatedURL = MediaStore.Images.Media.insertImage(cr, rotatedBitmap, null, null)
            return Uri.parse(rotatedURL)
        } catch (e: Exception) {
            Log.e(TAG, "Image rotation failed", e)
        }
        return null
    }

    // Halves the image size and rotates it by the given angle; the source is recycled.
    private fun rotateBitmap(source: Bitmap, angle: Float): Bitmap {
        val matrix = Matrix()
        // Scaling is applied first, then rotation; createBitmap places the result so it fits, e.g.
        // a 4000x3000 source at 90 degrees becomes 1500x2000.
        matrix.postScale(0.5f, 0.5f)
        if (angle != 0f)
            matrix.postRotate(angle)
        val rotatedBitmap = Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
        source.recycle()
        return rotatedBitmap
    }

    private fun requestedStoragePermission(): Boolean {
        // Returns true when a request was started, which tells onStart to wait instead of
        // capturing now.
        if (ContextCompat.checkSelfPermission(context!!,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Log.v(TAG, "Requesting Write permission")
            val permissions = arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            requestPermissions(permissions, PERMISSION_WRITE_EXTERMAL_STORAGE)
            return true
        }
        return false
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Log.v(TAG, "Permissions granted: " + permissions + ", " + grantResults)
        // An empty result array, as from an interrupted request, counts as denial and finishes the
        // activity.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            takePhoto()
        else
            activity?.finish()
    }

    companion object {
        private val TAG = TwitterActivityFragment::class.java.simpleName
        /**
         * Request codes let onActivityResult tell the camera result from the composer result.
         */
        const val REQUEST_IMAGE_CAPTURE = 5729
        const val REQUEST_TWEET = 52627
        const val PERMISSION_WRITE_EXTERMAL_STORAGE = 9999
    }
}
