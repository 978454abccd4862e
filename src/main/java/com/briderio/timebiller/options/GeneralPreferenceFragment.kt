/*
 * Shows the general settings and lets the user pick a contact for the RptContact entry. When the
 * activity is created, it attaches a click handler that opens the system contact picker and
 * requests READ_CONTACTS through EasyPermissions. The picker result stores the contact's lookup
 * key under OwnerContact and shows the display name as the summary. When summaries are refreshed
 * while the permission is held, the stored key is resolved back to a contact to show its name
 * again. Permission results are passed to EasyPermissions, which calls the denial and rationale
 * handlers.
 */
package com.briderio.timebiller.options

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.ContactsContract
import android.net.Uri
import android.widget.Toast

import androidx.preference.Preference

import com.briderio.timebiller.CONTACTPREQ
import com.briderio.timebiller.PICKCONTACTREQ
import com.briderio.timebiller.R

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

class GeneralPreferenceFragment : StdPreferenceFragment(),
    EasyPermissions.PermissionCallbacks,
    EasyPermissions.RationaleCallbacks {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.prefgeneral, rootKey)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // findPreference gives null when the screen has no RptContact entry, and then no picker is
        // attached.
        val p = findPreference<Preference>("RptContact")
        if (p != null) {
            p.setOnPreferenceClickListener {
                val contactpicker = Intent(
                    Intent.ACTION_PICK,
                    ContactsContract.Contacts.CONTENT_URI
                )
                // A SecurityException from launching the picker is shown as a toast. Returning
                // true marks the click as handled.
                try {
                    startActivityForResult(contactpicker, PICKCONTACTREQ)
                } catch (ex: SecurityException) {
                    Toast.makeText(activity, ex.message, Toast.LENGTH_SHORT).show()
                }
                true
            }
        }

        // The permission is requested as soon as the screen is set up, whether or not the entry is
        // tapped.
        checkContactPermission()

    }

    /**
     * EasyPermissions calls this method again once the CONTACTPREQ request is granted. If
     * READ_CONTACTS is already held, the method does nothing.
     */
    @AfterPermissionGranted(CONTACTPREQ)
    private fun checkContactPermission() {
        if (!EasyPermissions.hasPermissions(
                requireContext(),
                Manifest.permission.READ_CONTACTS
            )
        ) {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(
                this, getString(R.string.preqreason),
                CONTACTPREQ, Manifest.permission.READ_CONTACTS
            )
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions,
            grantResults, this)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a successful pick that returns data is handled here; every other result goes to the
        // superclass.
        if ((requestCode == PICKCONTACTREQ) && (resultCode == Activity.RESULT_OK) && (data != null)) {
            val contactData = data.data
            val c =
                requireActivity().contentResolver.query(contactData!!, null, null, null, null)
            c?.let { cursor ->
                if (cursor.moveToFirst()) {
                    val contactLookupKey = cursor.getString(
                        cursor.getColumnIndexOrThrow(
                            ContactsContract.Contacts.LOOKUP_KEY
                        )
                    )
                    // The lookup key is stored, not the display name, so that updatePrefSummary
                    // can find the contact again through CONTENT_LOOKUP_URI.
                    preferenceScreen.sharedPreferences?.edit().let {
                        it?.putString("OwnerContact", contactLookupKey)
                        it?.apply()
                    }
                    val p = findPreference<Preference>("RptContact")
                    if (p != null) {
                        val contactDisplayname = cursor.getString(
                            cursor.getColumnIndexOrThrow(
                                ContactsContract.Contacts.DISPLAY_NAME
                            )
                        )
                        p.summary = contactDisplayname
                    }
                }
                cursor.close()
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }
    override fun updatePrefSummary(p: Preference) {
        super.updatePrefSummary(p)
        if (p.hasKey()) {
            // Only RptContact gets a contact-name summary; other keys keep what the base class
            // set.
            if (p.key.compareTo("RptContact") == 0) {
                // Without READ_CONTACTS the lookup is skipped, and the summary stays as it was.
                if (EasyPermissions.hasPermissions(
                        requireContext(),
                        Manifest.permission.READ_CONTACTS
                    )
                ) {
                    preferenceScreen.sharedPreferences?.let {
                        it.getString("OwnerContact", "")?.let { lookupKey ->
                            if (lookupKey.isEmpty()) return@updatePrefSummary
                            val contactLookupUri = Uri.withAppendedPath(
                                ContactsContract.Contacts.CONTENT_LOOKUP_URI,
                                lookupKey
                            )
                            // lookupContact returns null when no contact matches the key, and then
                            // nothing is queried.
                            val contactUri =
                                ContactsContract.Contacts.lookupContact(
                                    requireActivity().contentResolver,
                                    contactLookupUri
                                )
                            contactUri?.let { contact ->
                                val c =
                                    requireActivity().contentResolver.query(
                                        contact,
                                        null,
                                        null,
                                        null,
                                        null
                                    )
                                c?.let { cursor ->
                                    if (cursor.moveToFirst()) {
                                        val contactDisplayname = cursor.getString(
                                            cursor.getColumnIndexOrThrow(
                                                ContactsContract.Contacts.DISPLAY_NAME
                                            )
                                        )
                                        p.summary = contactDisplayname
                                    }
                                    cursor.close()
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {

    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        // The settings dialog appears only when READ_CONTACTS was permanently denied; a one-time
        // denial is left alone.
        if (requestCode == CONTACTPREQ) {
            if (perms.indexOf(Manifest.permission.READ_CONTACTS) != -1) {
                if (EasyPermissions.somePermissionPermanentlyDenied(
                        this,
                        perms
                    )
                ) {
                    AppSettingsDialog.Builder(this)
                        .setRationale(R.string.preqreason)
                        .build()
                        .show()
                }
            }
        }
    }

    override fun onRationaleAccepted(requestCode: Int) {
        // After the rationale is accepted, the summary is refreshed, and updatePrefSummary checks
        // the permission again first.
        val p = findPreference<Preference>("RptContact") ?: return
        updatePrefSummary(p)
    }

    override fun onRationaleDenied(requestCode: Int) {
    }
}
