/*
 * One entry in a client setup list: key, database ID, label, and optional project or rate.
 */
package com.briderio.timebiller.setupclients

import com.briderio.timebiller.ProjectRec
import com.briderio.timebiller.RateRec

data class ClientItem(val key: Int, val dbID: Long, var name: String, var project: ProjectRec? = null, var rate: RateRec? = null)
