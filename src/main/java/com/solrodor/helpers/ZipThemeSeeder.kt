/*
 * Seeds the model from a theme zip bundled as a raw resource. The zip is unzipped into the cache
 * directory, then theme.json and event.json are parsed with the model's Gson and stored through
 * the DAOs. The event is made current, and the theme's image properties are rewritten to file URLs
 * of the extracted images and saved again.
 */
package com.solrodor.helpers

import android.content.Context
import com.google.api.client.util.IOUtils
import com.google.gson.Gson
import com.solrodor.model.Event
import com.solrodor.model.HekaModel
import com.solrodor.model.ModelManager
import com.solrodor.model.Theme
import com.solrodor.model.rest.RestTheme
import com.solrodor.services.EventService
import com.solrodor.walkingchallenge.app.R
import java.io.File
import java.io.FileOutputStream
import java.io.FileReader
import java.io.IOException

/**
 * Seeds the initial theme from the app internal zip file.
 */
class ZipThemeSeeder(private val context: Context) {

    companion object {
        private const val NO_DYNAMIC_UPDATE = 0

        /**
         * Maps each Theme property to the extracted image file that updateImageUrls points it at.
         */
        val URL_ATTRIBUTES = mapOf(
            Theme::logoUrl to "logo_image.png",
            Theme::scanButtonImage to "scan_button_image.png",
            Theme::braceletImage to "bracelet_image.png",
            Theme::brandingFooterImage to "branding_footer_image.png"
        )
    }

    /**
     * Serves both as the unzip target and as the folder that the JSON and image files are read
     * from.
     */
    private val outputPath: String          = context.cacheDir.absolutePath
    private val model: HekaModel
    private val gson: Gson

    init {
        val modelManager = ModelManager.getInstance(context)
        model = modelManager.model
        gson = modelManager.rest.gson
    }

    fun seedToModel(): Boolean {
        return try {
            val inputStream         = context.resources.openRawResource(R.raw.theme)
            // ZipFile needs a file on disk, so the resource stream is copied to a temporary file
            // first.
            val tempFile            = File.createTempFile("theme", ".zip")
            val outputStream        = FileOutputStream(tempFile)

            outputStream.use { IOUtils.copy(inputStream, it) }
            tempFile.unzip(File(outputPath))
            tempFile.delete()

            val theme               = processJsonFile("theme.json") {
                reader ->
                    gson.fromJson(reader, RestTheme.Wrapper::class.java).theme
                        .also {
                            model.themeDao.create(it)
                        }
            }

            val event          =    processJsonFile("event.json") {
                reader ->
                    gson.fromJson(reader, EventWrapper::class.java).event
                        .also {
                            // Set before create so that the stored row already carries priority 0.
                            it.priority = NO_DYNAMIC_UPDATE
                            model.eventDao.create(it)
                        }
            }

            event?.let {
                EventService(context).makeCurrent(it)
            }

            theme?.let {
                updateImageUrls(it)
            }

            // Returns true only when both files produced an object.
            theme != null && event != null

        } catch (e: IOException) {
            // Only IOExceptions, such as a missing extracted JSON file, become false. Gson parse
            // errors are unchecked and propagate to the caller.
            false
        }
    }

    /**
     * Opens the named file under outputPath, passes the reader to persister, closes it afterwards,
     * and returns persister's result.
     */
    private fun <T> processJsonFile(fileName: String, persister: (FileReader) -> T): T? {
        val file = FileReader("$outputPath/$fileName")
        return file.use(persister)
    }

    private fun updateImageUrls(theme: Theme) {
        URL_ATTRIBUTES.forEach { (property, fileName) ->
            property.set(theme, "file:///" + outputPath + "/" + fileName)
        }
        model.themeDao.update(theme)
    }

    /**
     * internal json files use an 'Event' object wrapper
     */
    data class EventWrapper (var event: Event)
}
