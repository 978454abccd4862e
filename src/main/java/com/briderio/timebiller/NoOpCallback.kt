/*
 * A shared function object that does nothing when invoked.
 */
package com.briderio.timebiller

object NoOpCallback : () -> Unit {
    override fun invoke() {
        // Do nothing
    }
}
