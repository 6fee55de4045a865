/*
 * Requests keyboard focus for a component when it or one of its ancestors is added to a displayed
 * hierarchy.
 */
package com.solvirio.robotwars.mechanic.impl.admin

import javax.swing.event.AncestorEvent
import javax.swing.event.AncestorListener

internal class RequestFocusListener(private val removeListener: Boolean = true) : AncestorListener {
    override fun ancestorAdded(e: AncestorEvent) {
        val component = e.component
        component.requestFocusInWindow()
        // By default the listener detaches after the first request, so later re-additions do not
        // pull focus back.
        if (removeListener) component.removeAncestorListener(this)
    }

    override fun ancestorRemoved(e: AncestorEvent) {}

    override fun ancestorMoved(e: AncestorEvent) {}
}
