/*
 * Stacks several icons at one origin, painting them in list order so later icons cover earlier
 * ones; the combined size is the largest width and height, or 0 when the list is empty.
 */
package com.solvirio.robotwars.mechanic.impl.client

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

class JCombineIcon(private val icons: List<Icon>) : Icon {
    override fun paintIcon(c: Component, g: Graphics, x: Int, y: Int) {
        icons.forEach { it.paintIcon(c, g, x, y) }
    }

    override fun getIconWidth(): Int {
        return icons.map { it.iconWidth }.max() ?: 0
    }

    override fun getIconHeight(): Int {
        return icons.map { it.iconHeight }.max() ?: 0
    }
}
