// Stand-in for the proxy core's files provider (see README, "Stand-ins"): it takes the documents
// `<uuid>/config.yaml` that the app writes and keeps them where CoreService imports them from.
package com.github.kr328.clash.service

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import java.io.File
import java.io.FileNotFoundException

class FilesProvider : ContentProvider() {
    override fun onCreate(): Boolean {
        CoreService.filesDir = File(context!!.filesDir, "clash-profiles")
        return true
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val path = DocumentsContract.getDocumentId(uri)
        val parts = path.split('/')
        if (parts.size != 2 || parts[1] != "config.yaml") throw FileNotFoundException(path)
        val file = File(CoreService.filesDir, path)
        file.parentFile!!.mkdirs()
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
    override fun getType(uri: Uri): String = "application/x-yaml"
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?): Int = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?): Int = 0
}
