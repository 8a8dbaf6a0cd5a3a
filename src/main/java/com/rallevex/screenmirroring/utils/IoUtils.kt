/*
 * Wraps stream and file reads so that failures become null or empty results instead of exceptions.
 * getFileInputStreamFromUri opens content through the app's resolver, and transferStream copies a
 * stream fully into memory. The two string readers load a whole asset or file as UTF-8.
 */
package com.rallevex.screenmirroring.utils

import android.net.Uri
import android.text.format.Formatter
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.InputStream
import java.nio.charset.StandardCharsets
import silladus.basic.util.AppContext

/**
 * Errors from close are swallowed, so it can sit in finally blocks without hiding the original
 * outcome.
 */
fun close(closeable: Closeable?) {
	if (closeable != null) {
		try {
			closeable.close()
		} catch (e: Exception) {
		}
	}
}

fun formatSize(size: Long): String = Formatter.formatFileSize(AppContext.get(), size)

fun getFileInputStreamFromUri(uri: Uri): InputStream? {
	var fis: InputStream? = null
	try {
		fis = AppContext.get().contentResolver.openAssetFileDescriptor(uri, "r")?.createInputStream()
	} catch (e: Exception) {
		e.printStackTrace()
	}
	return fis
}

fun transferStream(src: InputStream?): ByteArrayInputStream? {
	if (src == null) {
		return null
	}
	try {
		ByteArrayOutputStream().use { baos: ByteArrayOutputStream ->
			val buf = ByteArray(1024)
			var len: Int
			// Copies in 1 KB chunks until read returns -1. The source stream is left open, so the
			// caller still owns it.
			while (src.read(buf).also { len = it } > 0) {
				baos.write(buf, 0, len)
			}
			baos.flush()
			return ByteArrayInputStream(baos.toByteArray())
		}
	} catch (e: Exception) {
	}
	return null
}

fun getStringFromAssetsFile(fileName: String): String {

	var inputStream: InputStream? = null

	try {
		inputStream = AppContext.get().resources.assets.open(fileName)

		// The buffer is sized by available() and filled by one read. An empty asset reads 0 bytes
		// and yields an empty string.
		val buffer = ByteArray(inputStream.available())

		return if (inputStream.read(buffer) > 0) String(buffer, StandardCharsets.UTF_8) else ""

	} catch (e: Exception) {

		return ""

	}finally {
		close(inputStream)
	}
}

fun getStringFromFile(file: File): String {

	var inputStream: InputStream? = null

	try {

		inputStream = file.inputStream()

		val buffer = ByteArray(inputStream.available())

		return if (inputStream.read(buffer) > 0) String(buffer, StandardCharsets.UTF_8) else ""

	} catch (e: Exception) {
		return ""
	}finally {
		close(inputStream)
	}
}
