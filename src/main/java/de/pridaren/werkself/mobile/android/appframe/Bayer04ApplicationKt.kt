@file:JvmName("Bayer04ApplicationKt")

package de.pridaren.werkself.mobile.android.appframe

import android.app.Application
import android.content.Context

/**
 * Throws ClassCastException if the Application is not Bayer04Application.
 */
val Application.asBayer04 get() = this as Bayer04Application

/**
 * Goes through applicationContext, so this works from an activity or service context too.
 */
val Context.asBayer04App get() = applicationContext as Bayer04Application
