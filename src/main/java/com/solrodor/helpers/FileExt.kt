/*
 * Extracts every file entry of a zip archive into a root folder, by default a sibling folder named
 * after the archive without its extension. Each entry is paired with its destination as a ZipIO,
 * and its parent folders are created before directory entries are dropped, so only folders holding
 * files get made.
 */
package com.solrodor.helpers

import java.io.File
import java.util.zip.ZipFile

fun File.unzip(unzipLocationRoot: File? = null) {
    // For /data/theme.zip with no root given, files go under /data/theme.
    val rootFolder = unzipLocationRoot ?: File(parentFile.absolutePath + File.separator + nameWithoutExtension)
    if (!rootFolder.exists()) {
        rootFolder.mkdirs()
    }
    ZipFile(this).use { zip ->
        zip.entries().asSequence()
                .map { entry ->
                    val entryDestination = File(rootFolder.absolutePath + File.separator + entry.name)
                    ZipIO(entry, entryDestination)
                }
                // make sure the destination's parent directory exists
                .map {
                    // Returns the same ZipIO so the chain continues. Because the sequence is lazy,
                    // this runs for each entry just before that entry is copied.
                    it.output.parentFile?.run { if (!exists()) mkdirs() } ; it
                }
                .filter { !it.entry.isDirectory }
                .forEach {
                    zip.getInputStream(it.entry).use { input ->
                        it.output.outputStream().use { output ->
                            input.copyTo(output)
                        }
                    }
                }
    }
}
