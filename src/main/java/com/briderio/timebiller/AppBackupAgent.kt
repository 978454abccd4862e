/*
 * Registers backup helpers for the default shared preferences file and the database, whose path
 * climbs from the files directory into databases.
 */
package com.briderio.timebiller

import android.app.backup.BackupAgentHelper
import android.app.backup.FileBackupHelper
import android.app.backup.SharedPreferencesBackupHelper

class AppBackupAgent: BackupAgentHelper() {

    override fun onCreate() {
        addHelper("DefPref", SharedPreferencesBackupHelper(this, packageName + "_preferences"))
        addHelper("Db", FileBackupHelper(this, "../databases/$DBNAME"))
    }
}
