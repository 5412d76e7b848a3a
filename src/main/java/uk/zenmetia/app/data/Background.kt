package uk.zenmetia.app.data

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The background photo that Home draws, kept as a copy in the app's files. */
object Background {
    private fun file(context: Context) = File(context.filesDir, "background")

    /** Copies the picked image; false when it can't be read or is no image. */
    suspend fun save(context: Context, uri: Uri): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            val bytes = context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
            if (BitmapFactory.decodeByteArray(bytes, 0, bytes.size) == null) return@runCatching false
            file(context).writeBytes(bytes)
            true
        }.getOrDefault(false)
    }

    fun clear(context: Context) { file(context).delete() }

    fun load(context: Context): ImageBitmap? =
        file(context).takeIf { it.exists() }?.let { BitmapFactory.decodeFile(it.path) }?.asImageBitmap()
}
