/*
 * Loads the archive at uri into the view model's database.
 */
package com.briderio.timebiller

import android.content.Context
import android.net.Uri

internal suspend fun DataViewModel.loadArchiveTask(context: Context, uri: Uri) = Archive.loadArchive(context, db, uri)
