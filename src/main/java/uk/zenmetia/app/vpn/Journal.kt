/*
 * Keeps the last 400 timestamped log lines in memory, copies each new line to logcat, and rewrites
 * the whole buffer to a file on every add. Init must run first for lines to reach the file; before
 * it, lines are still buffered, but nothing is written and the add returns null.
 */
package uk.zenmetia.app.vpn

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Журнал подключения. Строки сразу пишутся в файл, поэтому после вылета
 * приложения он на месте.
 */
object Journal {
    private const val MAX = 400
    private var file: File? = null
    private val lines = ArrayDeque<String>()
    private val stamp = SimpleDateFormat("dd.MM HH:mm:ss", Locale.US)

    fun init(context: Context) {
        synchronized(this) {
            // Repeated init calls keep the first file and do not reload it.
            if (file != null) return
            val f = File(context.filesDir, "journal.txt")
            if (f.exists()) {
                // A read failure is ignored, leaving the buffer as it was.
                runCatching {
                    // Файл от прошлого запуска.
                    f.readLines().takeLast(MAX).forEach { lines.addLast(it) }
                }
            }
            file = f
        }
    }

    fun i(message: String): Result<Unit>? {
        val result = add("", message)
        Log.i("ZenmeTia", message)
        return result
    }

    fun w(message: String): Result<Unit>? {
        val result = add("! ", message)
        Log.w("ZenmeTia", message)
        return result
    }

    fun e(message: String): Result<Unit>? {
        val result = add("✕ ", message)
        Log.e("ZenmeTia", message)
        return result
    }

    private fun add(mark: String, message: String): Result<Unit>? {
        synchronized(this) {
            lines.addLast("${stamp.format(Date())}  $mark$message")
            while (lines.size > MAX) lines.removeFirst()
            // The file is rewritten in full each time, so a successful write leaves it matching
            // the buffer; a write failure comes back in the returned Result.
            return file?.runCatching { writeText(lines.joinToString("\n")) }
        }
    }

    fun read(): List<String> = synchronized(this) { lines.toList() }

    fun clear(): Result<Boolean>? {
        synchronized(this) {
            lines.clear()
            return file?.runCatching { delete() }
        }
    }
}
