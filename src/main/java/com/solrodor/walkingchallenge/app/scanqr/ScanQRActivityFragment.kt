/*
 * Reads a ticket code, either from a text field or by repeatedly capturing camera frames and
 * running an ML Kit barcode detector limited to QR codes, and passes each code found to
 * qrCodeProcessed. Offline themes resolve the code locally and either show a confirmation dialog
 * or open the Twitter flow. Other themes send the code to AnalyzeQRService, whose delegate opens
 * the response screen on success or shows an error dialog on failure. The camera listener runs a
 * Handler loop: its onStart installs a capture runnable, each attempt reschedules the next one
 * unless a code was handed off, and its onStop clears the runnable and any pending post. The error
 * dialog's OK button restarts that loop through scheduleNextScan.
 */
package com.solrodor.walkingchallenge.app.scanqr

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.camerakit.CameraKitView
import com.google.firebase.ml.vision.FirebaseVision
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetectorOptions
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import com.solrodor.helpers.Dialogs
import com.solrodor.model.Theme
import com.solrodor.model.TicketCodeAnalysis
import com.solrodor.model.TicketCodeType
import com.solrodor.services.AbstractService
import com.solrodor.services.ServiceDelegate
import com.solrodor.services.ThemeService
import com.solrodor.services.qr.AnalyzeQRService
import com.solrodor.services.user.UserService
import com.solrodor.walkingchallenge.app.MyApp
import com.solrodor.walkingchallenge.app.R
import com.solrodor.walkingchallenge.app.twitter.NotifyTweetCompleteActivity
import com.solrodor.walkingchallenge.app.twitter.TwitterActivity

import java.io.Serializable

class ScanQRActivityFragment : Fragment() {

    /**
     * Stays null in text-input mode and is cleared in onDestroy, and every lifecycle call uses ?.
     * on it, so those calls do nothing without a camera.
     */
    private var cameraKitView: CameraKitView? = null
    /**
     * Kept so showScanError can restart the capture loop after the user dismisses an error.
     */
    private var cameraListener: MyCameraListener? = null


    private var errorDialog: Dialogs.ErrorDialog? = null

    private var okDialog: Dialogs.OkDialog? = null

    /**
     * Set in onCreateView and read by qrCodeProcessed and showScanError, so those must not run
     * before the view is created.
     */
    private lateinit var currentTheme: Theme

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_scan_qr, container, false)

        currentTheme = ThemeService(MyApp.applicationContext()).currentTheme

        handleBranding(rootView)

        // In text-input mode the scanner is hidden and cameraKitView is never assigned, so no
        // camera permission is asked for and no capture loop runs.
        if (currentTheme.scanUsesTextInput) {
            rootView.findViewById<View>(R.id.ticketTextInput).visibility = View.VISIBLE
            rootView.findViewById<View>(R.id.scanner).visibility = View.GONE
            rootView.findViewById<View>(R.id.submitButton).visibility = View.VISIBLE
            rootView.findViewById<View>(R.id.spacer).visibility = View.VISIBLE
        }
        else {
            // Bar scan instead
            cameraKitView = rootView.findViewById<View>(R.id.scanner) as CameraKitView?
            cameraKitView?.apply {
                setFacing(0)
                setFocus(1)
                setSensorPreset(15)
                setImageMegaPixels(0.5f)
                // One object serves as both listeners: onOpened and onClosed only log, while
                // onStart and onStop start and stop the capture loop.
                val listener = MyCameraListener(this).also { cameraListener = it }
                this.setPreviewListener(listener)
                this.setCameraListener(listener)
            }
        }

        // Attached in both modes; blank input is ignored and the Boolean result is not used here.
        rootView.findViewById<Button>(R.id.submitButton).setOnClickListener {
            val t = (rootView.findViewById<View>(R.id.ticketTextInput) as TextView).text.toString()
            if (t.isNotEmpty()) {
                qrCodeProcessed(t)
            }
        }

        return rootView
    }


    private fun handleBranding(rootView: View) {
        if (currentTheme.brandingFooterUrl == null) {
            rootView.findViewById<View>(R.id.brandingFooter).visibility = View.GONE
        }
        if (currentTheme.scanInstructions != null) {
            val text = rootView.findViewById<View>(R.id.instructions) as TextView
            text.text = currentTheme.scanInstructions
        }
    }

    companion object {
        internal val TAG = ScanQRActivityFragment::class.java.simpleName
        /**
         * Passed to requestPermissions, but onRequestPermissionsResult does not check it.
         */
        private const val PERMISSION_CAMERA = 1234

        /**
         * Request code for the Twitter screen; onActivityResult finishes the activity whatever
         * code comes back.
         */
        const val REQUEST_TWITTER = 0x20E
    }


    /**
     * Returns true when a permission request was just started, which tells onStart to wait for
     * onRequestPermissionsResult before starting the camera.
     */
    private fun requestedCameraPermission(): Boolean {
        if (ContextCompat.checkSelfPermission(context!!, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Log.v(TAG, "Requesting Camera permission")
            requestPermissions(arrayOf(Manifest.permission.CAMERA), PERMISSION_CAMERA)
            return true
        }
        return false
    }

    override fun onStart() {
        super.onStart()
        // The camera is started here only if permission is already granted. Otherwise it starts
        // from onRequestPermissionsResult. Text-input mode has no camera and asks for nothing.
        if (cameraKitView != null && !requestedCameraPermission())
            cameraKitView?.onStart()
    }

    override fun onResume() {
        super.onResume()
        cameraKitView?.onResume()
    }

    override fun onPause() {
        cameraKitView?.onPause()
        super.onPause()
    }

    override fun onStop() {
        cameraKitView?.onStop()
        super.onStop()
    }

    override fun onDestroy() {
        // The camera is stopped again here before the reference is dropped, so later callbacks
        // that use ?. find nothing to act on.
        cameraKitView?.onStop()
        cameraKitView = null
        super.onDestroy()
    }

    /**
     * Forwards the result to the camera view and then starts it, whatever the request code or
     * grant outcome.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Log.v(TAG, "Permissions granted: ${permissions}, ${grantResults}")
        cameraKitView?.onRequestPermissionsResult(requestCode, permissions, grantResults)
        cameraKitView?.onStart()
    }

    inner class MyCameraListener(val cameraView: CameraKitView): CameraKitView.CameraListener, CameraKitView.PreviewListener {


        override fun onOpened() {
            Log.v(TAG, "CAMERA OPENED")
        }

        override fun onClosed() {
            Log.v(TAG, "CAMERA CLOSED")
        }

        /**
         * A null value means the loop is stopped; scheduleNextScan checks it, so an attempt that
         * finishes after onStop schedules no new capture.
         */
        private var runnable: (() -> Unit)? = null

        /**
         * Created while the listener is built in onCreateView, so posted runnables run on the main
         * thread, and each one moves the capture itself onto AsyncTask.execute.
         */
        private var handler: Handler = Handler()
        /**
         * Delay in milliseconds from the end of one attempt to the next capture: an attempt that
         * ends at t=0 posts the next capture for t=1200.
         */
        private var scanInterval = 1200L

        override fun onStart() {
            // Each attempt captures a frame, decodes the JPEG bytes to a Bitmap and runs
            // detection; null bytes, no code found, or a false result from qrCodeProcessed all
            // reschedule. Only one attempt is in flight at a time, because the next one is posted
            // only after the current one completes.
            this.runnable = {
                Log.v(TAG, "CAPTURING PHOTO")
                AsyncTask.execute {
                    this.cameraView.captureImage(object: CameraKitView.ImageCallback {
                        override fun onImage(cameraKitView: CameraKitView?, bytes: ByteArray?) {
                            Log.v(TAG, "RECEIVED PHOTO")
                            if (bytes != null) {
                                val bM = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                                Log.v(TAG, "DECODED PHOTO")

                                getQRCodeDetails(bM) {
                                    if (it != null) {
                                        // qrCodeProcessed touches views and starts activities, so
                                        // the call is moved onto the UI thread.
                                        activity?.runOnUiThread {
                                            val didScanSucceed = qrCodeProcessed(it)
                                            if (!didScanSucceed) {
                                                scheduleNextScan()
                                            }
                                        }
                                    } else {
                                        scheduleNextScan()
                                    }
                                }
                            } else {
                                scheduleNextScan()
                            }
                        }

                    })
            }}
            // The first capture happens one interval after the preview starts, not at once.
            this.scheduleNextScan()
        }

        override fun onStop() {
            Log.v(TAG, "PREVIEW STOPPED")
            this.runnable = null
            // Passing null removes every pending post, including a capture that is already queued.
            this.handler.removeCallbacksAndMessages(null)
        }

        private fun getQRCodeDetails(bm: Bitmap, completion: (String?) -> Unit) {

            // A new options object and detector are built on every attempt.
            val options = FirebaseVisionBarcodeDetectorOptions.Builder()
                    .setBarcodeFormats(FirebaseVisionBarcode.FORMAT_QR_CODE)
                    .build()

            // Scanner that only reads QR codes
            val detector = FirebaseVision.getInstance().getVisionBarcodeDetector(options)

            // Image to read the barcode from
            val image = FirebaseVisionImage.fromBitmap(bm)

            // Scan the components
            detector.detectInImage(image)
                    .addOnSuccessListener {
                        // When several QR codes are found, the last one's displayValue wins; an
                        // empty result leaves null, which the caller treats as no code.
                        var code: String? = null
                        for (barcode in it) {
                            code = barcode.displayValue
                        }
                        completion(code)
                    }
                    .addOnFailureListener {
                        Log.e(TAG, it.message, it)
                        // A detection failure is reported as no code, so the caller schedules
                        // another attempt.
                        completion(null)
                    }
        }

        internal fun scheduleNextScan() {
            if (this.runnable != null) {
                // The runnable is read when the post is made, and onStop's
                // removeCallbacksAndMessages drops posts that are still waiting.
                val action = this.runnable
                this.handler.postDelayed({
                    action?.invoke()
                }, scanInterval)
            }
        }

    }

    // Returns false when there is no context to process the code in
    internal fun qrCodeProcessed(qrCode: String): Boolean {
        // Returns false only when the fragment is detached, and the camera loop then reschedules.
        // Otherwise it returns true even while online analysis is still pending, so the loop stays
        // paused until the error dialog's OK restarts it.
        if (context == null) {
            return false
        }

        val analyzeQRService = AnalyzeQRService(context!!)
        analyzeQRService.setServiceDelegate(object: ServiceDelegate {
            override fun serviceFinished(service: AbstractService) {
                // The camera is stopped before the response screen opens, and the analysis result
                // travels as the Serializable extra "Response".
                val analyzeCodeResponse = (service as AnalyzeQRService).lastResponse

                val activity = activity
                if (activity != null) {
                    cameraKitView?.onStop()

                    val intent = Intent(activity, ScanQRResponseActivity::class.java)

                    intent.putExtra("Response", analyzeCodeResponse as Serializable?)

                    startActivity(intent)
                }
            }

            override fun serviceFailed(service: AbstractService, message: String) {
                showScanError(message)
            }

            override fun serviceProgress(service: AbstractService, progress: Int) {
            }

        })

        // The offline path decides everything locally and returns true without waiting for any
        // service callback.
        if (currentTheme.offlineTicketScan()) {
            // QR Code -> TicketCode
            val ticketCodeType = analyzeQRService.analyzeCodeOffline(qrCode).ticketCodeType

            when (ticketCodeType) {
                is TicketCodeType.Regular -> {
                    // The ticket is created for the current user's active attendance, and the
                    // dialog text comes from a fresh TicketCodeAnalysis.
                    val ticketCodeAnalysis = TicketCodeAnalysis()
                    val user = UserService(MyApp.applicationContext()).currentUser
                    ticketCodeAnalysis.createTicket(ticketCodeType, user.activeAttendance)
                    okDialog = Dialogs.OkDialog().setMessage(currentTheme.scanTitle, TicketCodeAnalysis().scanMessage(ticketCodeType))
                    okDialog?.delegate = object : Dialogs.DialogDelegate {
                        override fun onOk() {
                            // Close the scanning screen
                            // Confirming the dialog closes the hosting activity, which ends
                            // scanning.
                            activity?.runOnUiThread {
                                this@ScanQRActivityFragment.activity?.finish()
                            }
                        }

                        override fun onCancel() {
                            // no - op
                        }

                    }
                    // Shown under the same tag that showScanError uses.
                    okDialog?.show(activity?.supportFragmentManager, "ANALYZE_ERROR")
                }
                is TicketCodeType.Error -> Log.wtf(TAG, "This should not happen!!!")

                is TicketCodeType.Twitter -> {
                    val activity = activity
                    if (activity != null) {
                        // The ticket type is stored statically before the Twitter screen opens,
                        // and the booster extra is added only when it is non-null.
                        NotifyTweetCompleteActivity.setMostRecentTicketCodeType(ticketCodeType)
                        val intent = Intent(activity, TwitterActivity::class.java)
                        intent.putExtra("twitterHandle", ticketCodeType.ticketCode.twitterHandle)
                        intent.putExtra("twitterHashtag", ticketCodeType.ticketCode.twitterHashtag)

                        intent.putExtra("twitterText", ticketCodeType.ticketCode.descr)
                        ticketCodeType.booster?.let {
                            intent.putExtra("booster", it)
                        }
                        // Started from the fragment so the result reaches this fragment's
                        // onActivityResult.
                        this.startActivityForResult(intent, REQUEST_TWITTER)
                    }
                }
            }



            return true
        }
        else {
            analyzeQRService.analyzeCode(qrCode)
        }

        return true
    }


    /**
     * Any result, including a cancel, closes the hosting activity.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: android.content.Intent?) {
        Log.v(TAG, "Received $requestCode result = $resultCode")
        // Finish this activity
        activity?.finish()
    }

    private fun showScanError(message: String) {
        val activity = activity ?: return
        // While an error dialog is showing, later failures are dropped, so dialogs do not stack
        // and only that dialog's OK restarts scanning.
        if (errorDialog?.dialog?.isShowing == true) {
            return
        }
        errorDialog = Dialogs.ErrorDialog()
        errorDialog?.delegate = object : Dialogs.DialogDelegate {
            override fun onOk() {
                cameraListener?.scheduleNextScan()
            }

            // Cancelling the error dialog leaves the scan screen. OK dismisses it and scans on.
            override fun onCancel() {
                // exit
                this@ScanQRActivityFragment.activity?.finish()
            }

        }
        errorDialog?.setErrorMessage(currentTheme.scanTitle, message, false)?.show(activity.supportFragmentManager, "ANALYZE_ERROR")
    }

}
