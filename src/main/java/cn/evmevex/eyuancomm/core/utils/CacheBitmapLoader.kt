/*
 * Decodes an image file by name from the app's external "cache" files directory, returning null
 * when the file cannot be opened.
 */
package cn.evmevex.eyuancomm.core.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.FileInputStream
import java.io.FileNotFoundException

object CacheBitmapLoader {

    /**
     * 读取缓存目录图片
     * @param context 上下文
     * @param name 图片名称
     */
    fun loadCacheBitmap(context: Context, name: String):Bitmap? {
        try {
            val cachePath = context.getExternalFilesDir("cache")!!.absolutePath+"/"+name
            // use closes the stream even if decoding throws, and decodeStream returns null for
            // data it cannot decode.
            return FileInputStream(cachePath).use { BitmapFactory.decodeStream(it) }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        }

        return null
    }

}
