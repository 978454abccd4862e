/*
 * Passes the view model's database and the target Uri to DataBackup.create.
 */
package com.briderio.timebiller

import android.content.Context
import android.net.Uri

fun createBackupTask(context: Context, uri: Uri, model: DataViewModel){
    DataBackup.create(context, uri, model.db)
}
