package com.briderio.timebiller

import androidx.fragment.app.Fragment

class EntriesFragment : Fragment()
