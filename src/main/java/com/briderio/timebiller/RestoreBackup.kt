/*
 * Restores a backup from uri into the view model's database.
 */
package com.briderio.timebiller

import android.content.Context
import android.net.Uri

internal suspend fun DataViewModel.restoreBackupTask(context: Context, uri: Uri): Unit = DataBackup.restore(context, uri, db)
