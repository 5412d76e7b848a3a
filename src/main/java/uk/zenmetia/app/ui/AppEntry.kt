/*
 * Holds an app's package string, label and ImageBitmap icon together.
 */
package uk.zenmetia.app.ui

import androidx.compose.ui.graphics.ImageBitmap

class AppEntry(val pkg: String, val label: String, val icon: ImageBitmap)
