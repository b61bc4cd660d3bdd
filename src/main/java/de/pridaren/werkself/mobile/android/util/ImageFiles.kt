package de.pridaren.werkself.mobile.android.util

import android.content.Context
import android.os.Environment
import java.io.File

/**
 * Extension function to retrieve a temporary, raw avatar image file in the external files directory.
 *
 * @receiver Context: the application context.
 * @return File? the temporary, raw avatar image file, or null if the app-specific external files directory is not available.
 */
fun Context.avatarTemporary() = imageFile("raw_avatar.jpg")

/**
 * Extension function to retrieve a temporary, cropped avatar image file in the external files directory.
 *
 * @receiver Context: the application context.
 * @return File? the temporary, cropped avatar image file, or null if the app-specific external files directory is not available.
 */
fun Context.avatarCroppedTemporary() = imageFile("temporary_cropped_avatar.jpg")

/**
 * Extension function to retrieve a cropped avatar image file in the external files directory.
 *
 * @receiver Context: the application context.
 * @return File? the cropped avatar image file, or null if the app-specific external files directory is not available.
 */
fun Context.avatarCropped() = imageFile("cropped_avatar.jpg")

/**
 * Extension function to retrieve the fullsize avatar image file in the external files directory.
 *
 * @receiver Context: the application context.
 * @return File? the fullsize avatar image file, or null if the app-specific external files directory is not available.
 */
fun Context.avatarFullsize() = imageFile("fullsize_avatar.jpg")

/**
 * Extension function to retrieve a file for storing images in the external files directory.
 *
 * @param name String: the name of the image file.
 * @return File?: a File object representing the requested image file, or null if the app-specific external files directory is not available.
 */
fun Context.imageFile(name: String) = getExternalFilesDir(Environment.DIRECTORY_PICTURES)?.let { File(it, name) }
