package com.briderio.timebiller.setupclients
