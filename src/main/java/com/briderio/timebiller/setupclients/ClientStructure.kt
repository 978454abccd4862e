/*
 * Builds four lists of ClientItem for one client (projects, tasks, contacts and rates) and stores
 * them under keys 0 to 3 of a SparseArray, with group titles taken from a string-array resource.
 * Call generate or regenerate before get(group, child), the add methods or the remove methods,
 * because each of those indexes data directly and a key is empty until generate fills it.
 */
package com.briderio.timebiller.setupclients

import android.content.Context
import android.util.SparseArray
import com.briderio.timebiller.DataAccess
import com.briderio.timebiller.ProjectRec
import com.briderio.timebiller.R
import com.briderio.timebiller.RateRec
import kotlin.random.Random

class ClientStructure(context: Context) {
    val groups: Array<String> = context.resources.getStringArray(R.array.clientstruct)
    val data = SparseArray<ArrayList<ClientItem>>()
    private val keyGen = Random(System.currentTimeMillis())
    /**
     * Follows the resource length, while data only ever has keys 0 to 3.
     */
    val groupCount = groups.size

    operator fun get(groupIndex: Int): String {
        return groups[groupIndex]
    }

    operator fun get(groupIndex: Int, childIndex: Int): ClientItem {
        return data[groupIndex][childIndex]
    }

    fun getChildren(groupIndex: Int): ArrayList<ClientItem>? {
        return data[groupIndex]
    }

    /**
     * Clearing also drops any keys other than 0 to 3; generate then replaces the four lists.
     */
    fun regenerate(db: DataAccess, clientID: Long) {
        data.clear()
        generate(db, clientID)
    }

    fun generate(db: DataAccess, clientID: Long) {
        val prjs = ArrayList<ClientItem>()
        // Throws if any project has a null name.
        for (p in db.getProjects(clientID, false)) prjs.add(ClientItem(keyGen.nextInt(), p.projectID, p.name!!, p))
        data.put(0, prjs)

        val tasks = ArrayList<ClientItem>()
        // Column 0 is read as the ID and column 1 as the name; use closes the cursor, and an empty
        // cursor leaves an empty list.
        db.getTasks(clientID).use { t -> if (t.moveToFirst()) {
            do tasks.add(ClientItem(keyGen.nextInt(), t.getLong(0), t.getString(1)))
            while (t.moveToNext())
        } }
        data.put(1, tasks)

        val cons = ArrayList<ClientItem>()
        db.getContacts(clientID).use { c -> if (c.moveToFirst()) {
            do cons.add(ClientItem(keyGen.nextInt(), c.getLong(0), c.getString(1)))
            while (c.moveToNext())
        } }
        data.put(2, cons)

        val rates = ArrayList<ClientItem>()
        for (r in db.getRates(clientID, false))
            // A rate named "Standard" at 45.5 is labelled "Standard (45.5000)"; format uses the
            // default locale, so the decimal separator can be a comma.
            rates.add(ClientItem(keyGen.nextInt(), r.rateID, java.lang.String.format("%s (%.04f)", r.name, r.rate), null, r))
        data.put(3, rates)


    }

    fun addProject(prj: ProjectRec) {
        data[0].add(ClientItem(keyGen.nextInt(), prj.projectID, prj.name!!, prj))
    }

    fun addTask(taskID: Long, name: String) {
        data[1].add(ClientItem(keyGen.nextInt(), taskID, name))
    }

    fun addContact(contactID: Long, name: String) {
        data[2].add(ClientItem(keyGen.nextInt(), contactID, name))
    }

    fun addRate(rate: RateRec) {
        data[3].add(ClientItem(keyGen.nextInt(), rate.rateID, java.lang.String.format("%s (%.04f)", rate.name, rate.rate), null, rate))
    }

    /**
     * remove relies on data-class equality, so it removes the first item whose key, ID, name,
     * project and rate all match.
     */
    fun removeProject(item: ClientItem) {
        data[0].remove(item)
    }

    fun removeTask(item: ClientItem) {
        data[1].remove(item)
    }

    fun removeContact(item: ClientItem) {
        data[2].remove(item)
    }

    fun removeRate(item: ClientItem) {
        data[3].remove(item)
    }
}
