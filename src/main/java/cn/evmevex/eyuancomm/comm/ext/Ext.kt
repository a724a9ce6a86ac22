/*
 * Small stateless helpers: three anchored regex checks for login input, a flow-based countdown, a
 * manifest meta-data lookup and a directory zipper. The checks use matches, so the whole string
 * must fit the pattern, not just part of it.
 */
package cn.evmevex.eyuancomm.comm.ext

import android.content.Context
import android.content.pm.PackageManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onEach
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** An account name: 6 to 20 letters, digits or underscores. */
fun String.filterAccount(): Boolean = matches(Regex("^[A-Za-z0-9_]{6,20}$"))

/** A phone number: 5 to 15 digits. */
fun String.filterPhone(): Boolean = matches(Regex("^[0-9]{5,15}$"))

/** A password: 6 to 20 visible characters, no spaces. */
fun String.filterPwd(): Boolean = matches(Regex("^[\\x21-\\x7E]{6,20}$"))

/**
 * Counts down from total to 1, a second a step, on the main thread: onTick gets each count, onFinish runs when
 * the count is over (not when the job is cancelled).
 */
fun countDownCoroutines(
    total: Int,
    onTick: (Int) -> Unit,
    onFinish: () -> Unit,
    scope: CoroutineScope = MainScope()
): Job = flow {
    // With total 3 this emits 3, 2 and 1, waiting a second after each, so onFinish comes about 3 s
    // after the start. With total 0 or less nothing is emitted and onFinish runs at once. An
    // exception thrown by onTick ends the flow with a cause, so onFinish is skipped. Without a
    // scope argument, each call gets a new MainScope, and the returned Job is then the only handle
    // for cancelling it.
    for (count in total downTo 1) {
        emit(count)
        delay(1000)
    }
}.flowOn(Dispatchers.Main)
    .onEach { onTick(it) }
    .onCompletion { cause -> if (cause == null) onFinish() }
    .launchIn(scope)

/** The application's manifest meta-data value of the key, or null. */
fun Context.getMetaDataValue(key: String): Any? =
    packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData?.get(key)

/** Zips every file under the directory into zipFile, with paths relative to the directory. */
fun zipAll(directory: File, zipFile: String) {
    // use closes the archive even when a copy throws. Directories get no entry of their own, so
    // empty ones are left out; for example, directory/logs/a.txt becomes the entry logs/a.txt.
    ZipOutputStream(FileOutputStream(zipFile)).use { zip ->
        directory.walkTopDown().filter { it.isFile }.forEach { file ->
            zip.putNextEntry(ZipEntry(file.relativeTo(directory).path))
            file.inputStream().use { it.copyTo(zip) }
            // Each entry is closed before the next putNextEntry starts a new one.
            zip.closeEntry()
        }
    }
}
