/*
 * A Swing frame that lets a competitor browse tournaments and their bouts, sign up, look at a
 * bout's board, and answer move requests. currentGui records which of three views (main list,
 * tournament detail, bout board) is shown. Each show method sets currentGui first and then
 * rebuilds the content pane with fresh widgets. The refresh methods reload the shared tournaments
 * and bouts lists, and their list models, from the client. The notify callbacks use currentGui to
 * decide which view to rebuild on the Swing event thread. A move request opens a separate frame
 * whose toolbar collects choices into a Move and sends them through client.respondWithMove.
 */
package com.solvirio.robotwars.mechanic.impl.client

import com.solvirio.robotwars.mechanic.impl.api.ArenaApi
import com.solvirio.robotwars.mechanic.impl.api.BoutApi
import com.solvirio.robotwars.mechanic.impl.api.BoutStateApi
import com.solvirio.robotwars.mechanic.impl.api.ClientConfigApi
import com.solvirio.robotwars.mechanic.impl.api.CompetitorApi
import com.solvirio.robotwars.mechanic.impl.api.DirectionApi
import com.solvirio.robotwars.mechanic.impl.api.MoveResponseApi
import com.solvirio.robotwars.mechanic.impl.api.PositionApi
import com.solvirio.robotwars.mechanic.impl.api.RobotApi
import com.solvirio.robotwars.mechanic.impl.api.TournamentApi
import com.solvirio.robotwars.mechanic.impl.api.TournamentStateApi

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.GridLayout
import java.awt.Insets
import java.awt.image.BufferedImage

import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.DefaultListModel
import javax.swing.GroupLayout
import javax.swing.Icon
import javax.swing.ImageIcon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JMenuItem
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JToolBar
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.border.EmptyBorder
import javax.swing.border.LineBorder

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Sentinel uuid: the selection predicates treat a tournament or bout carrying this value as not
 * selectable.
 */
private const val NO_UUID = "NO_UUID"

/**
 * The GuiListener entry points are showMainMenu, showMoveRequest and the three notify overloads;
 * everything else is private view building.
 */
class RobotWarsGui(private val client: RobotWarsClient, private val appState: AppState) : JFrame(), GuiListener {

    private val logger: Logger = LoggerFactory.getLogger("RobotWarsGui")

    /**
     * tournaments and tournamentListModel are filled in the same order by refreshTournaments, so a
     * JList selectedIndex indexes straight into this list; bouts and boutListModel follow the same
     * rule.
     */
    private val tournaments = mutableListOf<TournamentApi>()
    private val bouts = mutableListOf<BoutApi>()
    private val tournamentListModel = DefaultListModel<String>()
    private val boutListModel = DefaultListModel<String>()
    /**
     * Read by the notify callbacks to choose what to rebuild; its uuid holds the shown tournament
     * or bout, and its selectedChild holds the selected row's uuid so that rebuilds can reselect
     * it.
     */
    private var currentGui: Gui = Gui.MAIN

    /**
     * The starting size and screen-centred position; later views resize the frame through pack().
     */
    init {
        title = appState.getTitle()
        defaultCloseOperation = EXIT_ON_CLOSE
        setSize(600, 500)
        setLocationRelativeTo(null)
    }

    /**
     * With a null frame, a new one is created and placed by the platform. Otherwise the given
     * frame's content pane is replaced, which is how the Reload button redraws the same window
     * from the arena object it captured.
     */
    private fun createStandaloneBoutDetailComponents(frame: JFrame?, arena: ArenaApi, playersToCompetitors: Map<Int, CompetitorApi>?) {
        val boutFrame = frame ?: JFrame("Card Layout Example").apply { setLocationByPlatform(true) }
        val contentPane = JPanel()
        contentPane.border = BorderFactory.createEmptyBorder(5, 5, 5, 5)

        val gui = JPanel(BorderLayout(3, 3))
        gui.border = EmptyBorder(5, 5, 5, 5)
        val cols = arena.bounds.cols
        val rows = arena.bounds.rows

        // The board is added with no constraint, so it takes the BorderLayout centre; the toolbar
        // then takes PAGE_START.
        addBoard(gui, arena, playersToCompetitors, rows, cols)
        addStandaloneBoutDetailToolbar(boutFrame, gui, arena, playersToCompetitors)

        contentPane.add(gui)
        boutFrame.contentPane = contentPane

        // pack() runs before the frame is shown, so the window opens sized to the board.
        boutFrame.pack()
        boutFrame.isVisible = true
    }

    /**
     * Each call creates its own Move, so every window keeps its own pending choices. The buttons
     * write Move fields, the Move setters update the button labels, and Done sends the collected
     * values.
     */
    private fun addStandaloneBoutDetailToolbar(frame: JFrame, gui: JPanel, arena: ArenaApi, playersToCompetitors: Map<Int, CompetitorApi>?) {
        val move = Move()

        val tools = JToolBar()
        tools.isFloatable = false
        val reloadBtn = JButton("Reload").apply { addActionListener { createStandaloneBoutDetailComponents(frame, arena, playersToCompetitors) } }
        tools.add(reloadBtn)

        val moveBtn = JButton("Move")
        moveBtn.addActionListener {
            // This keeps asking for a direction until Done is chosen, so several steps can be
            // queued in order.
            val directions = getMultipleDirections("Choose direction to move", "Move Direction")
            move.moveDirections = directions
        }
        tools.add(moveBtn)
        move.registerMoveBtn(moveBtn)

        val shieldBtn = JButton("Load Shield")
        shieldBtn.addActionListener {
            // Only the active player's robot's maxEnergy caps the choice; for example, a maxEnergy
            // of 5 offers 0 to 5.
            val maxLoad = arena.robots[arena.activePlayer].maxEnergy

            val i = getAmountInput(0, maxLoad, "Choose amount to load the shield with", "Load Shield")
            move.shieldLoad = if (i < 0) 0 else i
        }
        tools.add(shieldBtn)
        move.registerShieldBtn(shieldBtn)

        val shootBtn = JButton("Shoot")
        shootBtn.addActionListener {
            val maxShoot = arena.robots[arena.activePlayer].maxEnergy

            move.shootDirection = getDirectionInput("Choose direction in which to shoot", "Shoot Direction")
            // Energy is asked for only when a direction was picked; choosing Done leaves the
            // direction null and sets the energy to 0. The two setters each queue a label refresh
            // that reads the other shoot field when it runs, so the label ends up showing the
            // final pair.
            move.shootEnergy = if (move.shootDirection == null) 0
            else {
                val i = getAmountInput(0, maxShoot, "Choose amount to shoot with", "Shoot Energy")
                if (i < 0) 0 else i
            }
        }
        tools.add(shootBtn)
        move.registerShootBtn(shootBtn)

        val ramBtn = JButton("Battering Ram")
        ramBtn.addActionListener {
            move.ramDirection = getDirectionInput("Choose direction in which to ram", "Ram Direction")
        }
        tools.add(ramBtn)
        move.registerRamBtn(ramBtn)

        // Reset goes through every Move setter, so all four button labels return to their plain
        // text as well.
        val itemReset = createActionMenuItem("Reset Move").apply { addActionListener { move.reset() } }
        tools.add(itemReset)

        tools.addSeparator()

        val itemSend = createActionMenuItem("Done")
        itemSend.addActionListener {
            // The pending request is removed, keyed by this competitor's uuid, so a second Done
            // finds nothing and sends nothing. The request uuid and active player come from that
            // stored request.
            val api = appState.pendingMoveRequests.remove(appState.competitorUuid)
            if (api != null) {
                val moveResponse = MoveResponseApi(
                    api.requestUuid,
                    api.arena.activePlayer,
                    move.moveDirections,
                    move.shieldLoad,
                    move.shootDirection,
                    move.shootEnergy,
                    move.ramDirection
                )
                client.respondWithMove(api, moveResponse)
            }
            // The window is hidden and the toolbar removed whether or not a request was pending.
            frame.isVisible = false
            frame.remove(tools)
        }
        tools.add(itemSend)

        gui.add(tools, BorderLayout.PAGE_START)
    }

    companion object {
        /**
         * Holds the choices for one move. Each setter stores the value, then queues a label update
         * with invokeLater, so the text changes after the current Swing event finishes.
         */
        private class Move {
            var shieldLoad: Int = 0
                set(value) {
                    field = value
                    SwingUtilities.invokeLater {
                        refreshShieldBtnLabel(value)
                    }
                }
            var moveDirections: List<DirectionApi> = emptyList()
                set(value) {
                    field = value
                    SwingUtilities.invokeLater {
                        refreshMoveBtnLabel(value)
                    }
                }
            var shootDirection: DirectionApi? = null
                set(value) {
                    field = value
                    SwingUtilities.invokeLater {
                        refreshShootBtnLabel(value, shootEnergy)
                    }
                }
            var shootEnergy: Int = 0
                set(value) {
                    field = value
                    SwingUtilities.invokeLater {
                        refreshShootBtnLabel(shootDirection, value)
                    }
                }
            var ramDirection: DirectionApi? = null
                set(value) {
                    field = value
                    SwingUtilities.invokeLater {
                        refreshRamBtnLabel(value)
                    }
                }

            private var moveBtn: JButton? = null
            fun registerMoveBtn(btn: JButton) {
                moveBtn = btn
            }

            private fun refreshMoveBtnLabel(directions: List<DirectionApi>) {
                // The directions are joined with no separator, so picks of N, N, E show their
                // three string forms run together inside the parentheses.
                moveBtn?.text = if (directions.isEmpty()) "Move" else "Move (${directions.joinToString("")})"
            }

            private var shieldBtn: JButton? = null
            fun registerShieldBtn(btn: JButton) {
                shieldBtn = btn
            }
            private fun refreshShieldBtnLabel(load: Int) {
                // A load of 0 shows the plain label, so an explicit 0 looks the same as no choice.
                shieldBtn?.text = if (load == 0) "Load Shield" else "Load Shield ($load)"
            }

            private var shootBtn: JButton? = null
            fun registerShootBtn(btn: JButton) {
                shootBtn = btn
            }
            private fun refreshShootBtnLabel(direction: DirectionApi?, amount: Int) {
                // The energy is shown only together with a direction; with no direction the label
                // is plain, whatever shootEnergy holds.
                shootBtn?.text = if (direction == null) "Shoot" else "Shoot ($direction $amount)"
            }

            private var ramBtn: JButton? = null
            fun registerRamBtn(btn: JButton) {
                ramBtn = btn
            }
            private fun refreshRamBtnLabel(direction: DirectionApi?) {
                ramBtn?.text = if (direction == null) "Battering Ram" else "Battering Ram ($direction)"
            }

            fun reset() {
                shieldLoad = 0
                moveDirections = emptyList()
                shootDirection = null
                shootEnergy = 0
                ramDirection = null
            }
        }
    }

    /**
     * Builds the hover text for one cell. The terrain and effects maps are keyed by strings like
     * "(2,3)" for row 2, col 3. The robot is found by PositionApi equality. Its index in
     * arena.robots is used as the player key into playersToCompetitors.
     */
    private fun getToolTipText(
        arena: ArenaApi?,
        playersToCompetitors: Map<Int, CompetitorApi>?,
        row: Int,
        col: Int
    ): String {
        val terrain = arena?.terrain?.map?.get("($row,$col)")
        val effect = arena?.effects?.map?.get("($row,$col)")
        val robot = arena?.robots?.firstOrNull { r -> r.position == PositionApi(row, col) }
        val robotIdx = if (robot == null) null else arena?.robots?.indexOf(robot)

        val data = mutableListOf<String>()
        if (terrain != null) data.add("Terrain: $terrain")
        if (effect != "") data.add("Effect: $effect")
        if (robot != null) {
            if (playersToCompetitors != null) {
                val competitor = robotIdx?.let { playersToCompetitors[it] }
                if (competitor != null) {
                    // A known competitor name is shown in front of the robot; if there is no map
                    // or no entry, only the robot is shown.
                    data.add("Robot ${competitor.name}: $robot")
                } else data.add("Robot $robot")
            } else data.add("Robot $robot")
        }
        // joinToString's default ", " separator joins the parts, for example "Terrain: X, Robot
        // Y".
        return data.joinToString()
    }

    /**
     * Offers every integer from start to end in a combo dialog with start preselected; for
     * example, 0 and 3 give the choices 0, 1, 2, 3. The selected Integer is returned.
     */
    private fun getAmountInput(start: Int, end: Int, message: String, title: String): Int {
        val options = (start..end).toList().toTypedArray()
        val o = JOptionPane.showInputDialog(
            null,
            message,
            title,
            JOptionPane.QUESTION_MESSAGE,
            null,
            options,
            options[0]
        )

        return o as Int
    }

    private fun getMultipleDirections(message: String, title: String): List<DirectionApi> {
        val directions = mutableListOf<DirectionApi?>()
        // The loop runs while the list is empty or its last entry is non-null, so it stops at the
        // first null, which is Done or a closed dialog. For example, Up, Up, Right, Done collects
        // N, N, E, null.
        while (directions.isEmpty() || directions.last() != null) {
            directions.add(getDirectionInput(message, title))
        }

        // The terminating null is dropped here.
        return directions.filterNotNull()
    }

    private fun getDirectionInput(message: String, title: String): DirectionApi? {
        val options = arrayOf("Left", "Up", "Right", "Down", "Done")
        // showOptionDialog returns the index of the button pressed. Done is the default button.
        val option = JOptionPane.showOptionDialog(
            null,
            message,
            title,
            JOptionPane.DEFAULT_OPTION,
            JOptionPane.INFORMATION_MESSAGE,
            null,
            options,
            options[4]
        )

        // Indices 0 to 3 map in button order: Left to W, Up to N, Right to E, Down to S. Done (4)
        // and closing the dialog both give null.
        return when (option) {
            0 -> DirectionApi.W
            1 -> DirectionApi.N
            2 -> DirectionApi.E
            3 -> DirectionApi.S
            else -> null
        }
    }

    private fun createActionMenuItem(label: String, icon: String? = null): JMenuItem {
        // A non-null icon string is passed to ImageIcon as a file name; with null, the item has no
        // icon.
        return JMenuItem(label, icon?.let { ImageIcon(it) })
    }

    private fun addIcons(container: JButton, arena: ArenaApi?, myPlayer: Int, row: Int, col: Int) {
        // add icons to button
        val effectIcon = getEffect(arena?.effects?.map?.get("($row,$col)"))
        // Here the robot is matched on the row and col fields, while the tooltip compares whole
        // PositionApi values.
        val robot = arena?.robots?.firstOrNull { r -> r.position.row == row && r.position.col == col }
        // With no arena, the active player falls back to -1; with no robot, the robot player falls
        // back to -1, and getRobot returns the empty icon anyway.
        val robotIcon = getRobot(robot, arena?.activePlayer ?: -1, robot?.player ?: -1, myPlayer)

        // The effect icon and the robot icon are handed together to JCombineIcon as the button's
        // single icon.
        container.icon = JCombineIcon(listOf(effectIcon, robotIcon))
    }

    private fun getTerrain(arena: ArenaApi?, row: Int, col: Int): Color {
        if (arena == null) return Color.WHITE

        // The terrain string is matched by prefix, so any suffix after GREEN, WATER or ROCK still
        // picks that colour; a missing entry or an unknown prefix is white.
        val type = arena.terrain.map["($row,$col)"] ?: return Color.WHITE
        return when {
            type.startsWith("GREEN") -> Color.GREEN
            type.startsWith("WATER") -> Color.BLUE
            type.startsWith("ROCK") -> Color.GRAY
            else -> Color.WHITE
        }
    }

    /**
     * The text after the prefix becomes the icon description; for example, "Fire3" gives the fire
     * image described as "3". A missing or unknown effect gives the empty icon.
     */
    private fun getEffect(effect: String?): Icon {
        return when {
            effect == null -> emptyIcon()
            effect.startsWith("Fire") -> createImageIcon("/icons/fire.png", effect.substring("Fire".length))
            effect.startsWith("Burnable") -> createImageIcon("/icons/burnable.png", "")
            effect.startsWith("Energy") -> createImageIcon("/icons/energy.png", effect.substring("Energy".length))
            else -> emptyIcon()
        }
    }

    /**
     * The branches are ordered so that a living robot that is both active and the viewer's is
     * matched first. Dead robots get a skull, marked only by whether they belong to the viewer,
     * not by whether they are active.
     */
    private fun getRobot(robot: RobotApi?, activePlayer: Int, robotPlayer: Int, viewerPlayer: Int): Icon {
        val isActive = activePlayer == robotPlayer
        val isMe = robotPlayer == viewerPlayer

        return when {
            robot == null -> emptyIcon()
            robot.health > 0 && isActive && isMe -> createImageIcon("/icons/robot_me_active.png", "")
            robot.health > 0 && isMe -> createImageIcon("/icons/robot_me_inactive.png", "")
            robot.health > 0 && isActive -> createImageIcon("/icons/robot_active.png", "")
            robot.health > 0 -> createImageIcon("/icons/robot_inactive.png", "")
            robot.health <= 0 && isMe -> createImageIcon("/icons/skull_me.png", "")
            robot.health <= 0 -> createImageIcon("/icons/skull.png", "")
            else -> emptyIcon()
        }
    }

    /**
     * Returns an ImageIcon, or an empty icon if the path was invalid.
     */
    private fun createImageIcon(path: String, description: String): ImageIcon {
        // getResource with a leading slash resolves the path from the classpath root.
        val imgURL = javaClass.getResource(path)
        return if (imgURL != null) {
            ImageIcon(imgURL, description)
        } else {
            System.err.println("Couldn't find file: $path")
            // A missing image falls back to the same 32x32 size as emptyIcon, so the cell keeps
            // that icon size.
            emptyIcon()
        }
    }

    private fun emptyIcon(): ImageIcon {
        // A newly created ARGB image is all transparent pixels, giving a blank 32x32 icon.
        return ImageIcon(BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB))
    }

    private fun addBoard(
        gui: JPanel,
        arena: ArenaApi,
        playersToCompetitors: Map<Int, CompetitorApi>?,
        rows: Int,
        cols: Int
    ) {
        // The viewer's player number is the map key whose competitor uuid matches
        // appState.competitorUuid; it is -1 when there is no map or no match.
        val myPlayer = playersToCompetitors?.entries?.firstOrNull { it.value.uuid == appState.competitorUuid }?.key ?: -1
        val boardSquares = createBoardSquares(arena, playersToCompetitors, myPlayer, rows, cols)

        // Zero rows with a fixed column count lets GridLayout add rows as needed, filling
        // components left to right.
        val board = JPanel(GridLayout(0, cols + 1))
        board.border = LineBorder(Color.BLACK)

        // A blank corner cell comes first, then the numbered header labels starting at 1.
        board.add(JLabel(""))
        for (row in 1..rows) board.add(JLabel(row.toString(), SwingConstants.CENTER))
        // At col 0 a 1-based label for the row is added before that row's first square. Squares
        // are read as [col][row], the order createBoardSquares stores them in.
        for (row in 0 until rows) {
            for (col in 0 until cols) {
                when (col) {
                    0 -> {
                        board.add(JLabel((row + 1).toString(), SwingConstants.CENTER))
                        board.add(boardSquares[col][row])
                    }

                    else -> board.add(boardSquares[col][row])
                }
            }
        }
        gui.add(board)
    }

    private fun createBoardSquares(
        arena: ArenaApi,
        playersToCompetitors: Map<Int, CompetitorApi>?,
        myPlayer: Int,
        rows: Int,
        cols: Int
    ): Array<Array<JButton?>> {
        // Each cell is a JButton with a zero margin, the terrain colour as background, the tooltip
        // text and the combined icons.
        val boardSquares = Array(rows) { arrayOfNulls<JButton>(cols) }
        val buttonMargin = Insets(0, 0, 0, 0)

        for (row in boardSquares.indices) {
            for (col in boardSquares[row].indices) {
                val b = JButton()
                b.horizontalAlignment = SwingConstants.CENTER
                b.verticalAlignment = SwingConstants.CENTER
                b.layout = BoxLayout(b, BoxLayout.X_AXIS)
                b.margin = buttonMargin

                // add background
                b.background = getTerrain(arena, row, col)
                b.toolTipText = getToolTipText(arena, playersToCompetitors, row, col)
                addIcons(b, arena, myPlayer, row, col)

                // The buttons are stored transposed, at [col][row], which is the index order
                // addBoard reads back.
                boardSquares[col][row] = b
            }
        }
        return boardSquares
    }

    /**
     * Back returns to the tournament view. Reload re-runs showBoutDetails, which reloads the bouts
     * and rebuilds the board.
     */
    private fun addBoutDetailToolbar(gui: JPanel, tournamentUuid: String, boutUuid: String) {
        val tools = JToolBar()
        tools.isFloatable = false
        val backBtn = JButton("Back").apply { addActionListener { showTournamentDetails(tournamentUuid) } }
        tools.add(backBtn)
        val reloadBtn = JButton("Reload").apply { addActionListener { showBoutDetails(boutUuid) } }
        tools.add(reloadBtn)
        gui.add(tools, BorderLayout.PAGE_START)
    }

    /**
     * Used instead of the Back/Reload toolbar once a bout has a winner; Done returns to the
     * tournament view.
     */
    private fun addBoutDetailWinnerbar(gui: JPanel, tournamentUuid: String, winner: CompetitorApi) {
        val tools = JToolBar()
        tools.isFloatable = false
        tools.add(JLabel("Winner: ${winner.name}"))
        tools.addSeparator()
        val itemDone = createActionMenuItem("Done").apply { addActionListener { showTournamentDetails(tournamentUuid) } }
        tools.add(itemDone)
        gui.add(tools, BorderLayout.PAGE_START)
    }

    private fun isTournamentSelected(list: JList<String>, tournaments: MutableList<TournamentApi>) =
        !list.isSelectionEmpty && NO_UUID != tournaments[list.selectedIndex].uuid

    /**
     * This already includes the selection check, so "selected && open" gives the same result as
     * "open" alone.
     */
    private fun isTournamentOpen(list: JList<String>, tournaments: MutableList<TournamentApi>) =
        !list.isSelectionEmpty && NO_UUID != tournaments[list.selectedIndex].uuid
                && TournamentStateApi.OPEN == tournaments[list.selectedIndex].state

    private fun isBoutSelected(list: JList<String>, bouts: MutableList<BoutApi>) =
        !list.isSelectionEmpty && NO_UUID != bouts[list.selectedIndex].uuid

    /**
     * It is true for both STARTED and FINISHED, so Show is enabled for every real bout except a
     * REGISTERED one.
     */
    private fun isBoutStarted(list: JList<String>, bouts: MutableList<BoutApi>) =
        !list.isSelectionEmpty && NO_UUID != bouts[list.selectedIndex].uuid
                && (BoutStateApi.STARTED == bouts[list.selectedIndex].state
                    || BoutStateApi.FINISHED == bouts[list.selectedIndex].state)

    private fun loadTournaments(): List<TournamentApi> {
        return client.getAllTournaments()
    }

    private fun loadBouts(tournamentUuid: String): List<BoutApi> {
        val tournamentDetails = client.getTournamentDetails(tournamentUuid)

        // When no details come back, the result is an empty list, so the refresh empties the bout
        // list.
        return tournamentDetails?.bouts ?: emptyList()
    }

    private fun getTournamentString(tournament: TournamentApi): String {
        // HTML is used so the state marker can be coloured; it is wrapped in parentheses ahead of
        // the name and uuid.
        return "<html>(${getTournamentStateString(tournament)}) ${tournament.name} (${tournament.uuid})</html>"
    }

    private fun getTournamentStateString(tournament: TournamentApi): String {
        // O marks open, … started and X finished. The marker is red when this competitor's uuid is
        // among the tournament's competitors.
        val s = when (tournament.state) {
            TournamentStateApi.OPEN -> "O"
            TournamentStateApi.STARTED -> "…"
            TournamentStateApi.FINISHED -> "X"
        }
        val selected = tournament.competitors.any { it.uuid == appState.competitorUuid }
        return if (selected) "<font color='red'>$s</font>" else s
    }

    private fun getBoutString(bout: BoutApi): String {
        return "<html>(${getBoutStateString(bout)}) ${bout.uuid}</html>"
    }

    private fun getBoutStateString(bout: BoutApi): String {
        val s = when (bout.state) {
            BoutStateApi.REGISTERED -> "O"
            BoutStateApi.STARTED -> "…"
            BoutStateApi.FINISHED -> "X"
        }
        val selected = bout.competitors.any { it.uuid == appState.competitorUuid }
        return if (selected) "<font color='red'>$s</font>" else s
    }

    private fun createMainLayout(
        signupBtn: JComponent, showBtn: JComponent, reloadBtn: JComponent, tournamentList: JComponent
    ) {
        // removeAll first drops the previous view's widgets. GroupLayout then puts the three
        // buttons in a left column next to the list.
        contentPane.removeAll()
        val gl = GroupLayout(contentPane)
        contentPane.layout = gl
        gl.autoCreateContainerGaps = true
        gl.autoCreateGaps = true
        gl.setHorizontalGroup(
            gl.createSequentialGroup()
                .addGroup(gl.createParallelGroup().addComponent(signupBtn).addComponent(showBtn).addComponent(reloadBtn))
                .addGroup(gl.createParallelGroup().addComponent(tournamentList))
        )
        gl.setVerticalGroup(
            gl.createParallelGroup()
                .addGroup(gl.createSequentialGroup().addComponent(signupBtn).addComponent(showBtn).addComponent(reloadBtn))
                .addGroup(gl.createSequentialGroup().addComponent(tournamentList))
        )
        contentPane.minimumSize = Dimension(500, 250)
        // pack() is deferred with invokeLater so it runs after the new components are in place.
        SwingUtilities.invokeLater { pack() }
    }

    private fun createTournamentDetailLayout(
        backBtn: JButton, showBtn: JButton, reloadBtn: JButton, boutList: JList<String>
    ) {
        // The same arrangement as the main layout, with Back in place of sign up and the bout list
        // in place of the tournament list.
        contentPane.removeAll()
        val gl = GroupLayout(contentPane)
        contentPane.layout = gl
        gl.autoCreateContainerGaps = true
        gl.autoCreateGaps = true
        gl.setHorizontalGroup(
            gl.createSequentialGroup()
                .addGroup(gl.createParallelGroup().addComponent(backBtn).addComponent(showBtn).addComponent(reloadBtn))
                .addGroup(gl.createParallelGroup().addComponent(boutList))
        )
        gl.setVerticalGroup(
            gl.createParallelGroup()
                .addGroup(gl.createSequentialGroup().addComponent(backBtn).addComponent(showBtn).addComponent(reloadBtn))
                .addGroup(gl.createSequentialGroup().addComponent(boutList))
        )
        contentPane.minimumSize = Dimension(500, 250)
        SwingUtilities.invokeLater { pack() }
    }

    private fun createBoutDetailLayout(board: JComponent) {
        // The bout board panel fills the whole content pane.
        contentPane.removeAll()
        val gl = GroupLayout(contentPane)
        contentPane.layout = gl
        gl.autoCreateContainerGaps = true
        gl.autoCreateGaps = true
        gl.setHorizontalGroup(
            gl.createSequentialGroup()
                .addGroup(gl.createParallelGroup().addComponent(board))
        )
        gl.setVerticalGroup(
            gl.createParallelGroup()
                .addGroup(gl.createSequentialGroup().addComponent(board))
        )
        contentPane.minimumSize = Dimension(500, 250)
        SwingUtilities.invokeLater { pack() }
    }

    override fun showMainMenu() {
        // currentGui is set before the rebuild so that notify callbacks arriving meanwhile target
        // this view.
        currentGui = Gui.MAIN
        refreshMainMenu()
    }

    private fun refreshMainMenu() {
        title = appState.getTitle()

        // Each rebuild makes a new JList over the shared model; refreshTournaments restores the
        // selection from currentGui.selectedChild.
        val tournamentList = JList(tournamentListModel)
        tournamentList.visibleRowCount = 10
        refreshTournaments(tournamentList)

        // Runs after the reload, so interest is registered for exactly the tournaments now listed.
        client.showInterestIn(tournaments.map { it.uuid })

        val signupBtn = JButton("sign up")
        // The buttons start enabled only for an open tournament (sign up) or a started or finished
        // one (show). The click handlers check again, since the list may have been reloaded since.
        signupBtn.isEnabled = (isTournamentSelected(tournamentList, tournaments) && isTournamentOpen(tournamentList, tournaments))
        signupBtn.addActionListener {
            if (isTournamentSelected(tournamentList, tournaments) && isTournamentOpen(tournamentList, tournaments)) {
                val tournament = tournaments[tournamentList.selectedIndex]
                logger.debug("user signs up to tournament ${tournament.name} (${tournament.uuid})")
                // Interest in the tournament is registered before the signup request is sent.
                client.showInterestIn(listOf(tournament.uuid))
                client.signupToTournament(tournament.uuid)
            } else logger.warn("No tournament selected")
        }

        val showBtn = JButton("show")
        showBtn.isEnabled = (isTournamentSelected(tournamentList, tournaments) && !isTournamentOpen(tournamentList, tournaments))
        showBtn.addActionListener {
            if (isTournamentSelected(tournamentList, tournaments) && !isTournamentOpen(tournamentList, tournaments)) {
                val tournament = tournaments[tournamentList.selectedIndex]
                logger.debug("user looks at tournament ${tournament.name} (${tournament.uuid})")
                showTournamentDetails(tournament.uuid)
            } else logger.warn("No tournament selected")
        }

        val reloadBtn = JButton("reload")
        reloadBtn.isEnabled = true
        reloadBtn.addActionListener {
            refreshTournaments(tournamentList)
        }
        tournamentList.addListSelectionListener {
            // getOrNull turns a cleared selection (index -1) into a null selectedChild.
            currentGui.selectedChild = tournaments.getOrNull(tournamentList.selectedIndex)?.uuid
            signupBtn.isEnabled = (isTournamentSelected(tournamentList, tournaments) && isTournamentOpen(tournamentList, tournaments))
            showBtn.isEnabled = (isTournamentSelected(tournamentList, tournaments) && !isTournamentOpen(tournamentList, tournaments))
        }

        createMainLayout(signupBtn, showBtn, reloadBtn, tournamentList)
    }

    private fun showTournamentDetails(tournamentUuid: String) {
        currentGui = Gui.TOURNAMENT
        // The uuid is kept on currentGui so notify callbacks can tell which tournament is shown.
        currentGui.uuid = tournamentUuid
        refreshTournamentDetails(tournamentUuid)
    }

    private fun refreshTournamentDetails(tournamentUuid: String) {
        val boutList = JList(boutListModel)
        boutList.visibleRowCount = 10
        refreshBouts(tournamentUuid, boutList)

        // Interest is registered for the tournament and for each bout just loaded.
        client.showInterestIn(listOf(tournamentUuid) + bouts.map { it.uuid })

        val backBtn = JButton("back")
        backBtn.isEnabled = true
        backBtn.addActionListener {
            logger.debug("user navigates back to main menu")
            showMainMenu()
        }

        val showBtn = JButton("show")
        showBtn.isEnabled = (isBoutSelected(boutList, bouts) && isBoutStarted(boutList, bouts))
        showBtn.addActionListener {
            if (isBoutSelected(boutList, bouts) && isBoutStarted(boutList, bouts)) {
                val bout = bouts[boutList.selectedIndex]
                logger.debug("user looks at bout ${bout.uuid}")
                showBoutDetails(bout.uuid)
            } else logger.warn("No tournament selected")
        }

        val reloadBtn = JButton("reload")
        reloadBtn.isEnabled = true
        reloadBtn.addActionListener {
            refreshBouts(tournamentUuid, boutList)
        }
        boutList.addListSelectionListener {
            // Like the main list, the selected bout's uuid is recorded so a rebuild can reselect
            // it.
            currentGui.selectedChild = bouts.getOrNull(boutList.selectedIndex)?.uuid
            showBtn.isEnabled = isBoutSelected(boutList, bouts) && isBoutStarted(boutList, bouts)
        }

        createTournamentDetailLayout(backBtn, showBtn, reloadBtn, boutList)
    }

    private fun showBoutDetails(boutUuid: String) {
        // currentGui is switched before the checks below, so on an early return the state says
        // BOUT while the previous content stays on screen.
        currentGui = Gui.BOUT
        currentGui.uuid = boutUuid

        client.showInterestIn(listOf(boutUuid))

        // The owning tournament is found in the cached tournaments by looking through their bouts;
        // if it is not found, nothing is drawn.
        val tournamentUuid = tournaments.firstOrNull { t -> t.bouts?.any { b -> b.uuid == boutUuid } == true }?.uuid
        if (tournamentUuid == null) return
        // A null JList reloads only the bouts list and model, without touching any selection.
        refreshBouts(tournamentUuid, null)

        val bout = bouts.firstOrNull { it.uuid == boutUuid } ?: return

        // A competitor's position in the bout's list is its player number; for example,
        // competitors [A, B] give the map {0: A, 1: B}.
        val playersToCompetitors = bout.competitors.mapIndexed { i, it -> i to it }.toMap()

        val arena = bout.arena ?: return

        val gui = JPanel(BorderLayout(3, 3))
        gui.border = EmptyBorder(5, 5, 5, 5)
        val cols = arena.bounds.cols
        val rows = arena.bounds.rows

        addBoard(gui, arena, playersToCompetitors, rows, cols)

        val winner = bout.winner
        // With no winner yet, the Back/Reload toolbar is shown; otherwise the winner bar replaces
        // it.
        if (winner == null) addBoutDetailToolbar(gui, tournamentUuid, boutUuid)
        else addBoutDetailWinnerbar(gui, tournamentUuid, winner)

        createBoutDetailLayout(gui)
    }

    /**
     * Synchronized on the frame, so two reloads cannot interleave their clear and fill steps on
     * the shared list.
     */
    @Synchronized
    private fun refreshTournaments(tournamentList: JList<String>?) {
        // selectedChild is saved first because clearing the model can fire the list's selection
        // listener, which would set selectedChild to null.
        val selectedChild = currentGui.selectedChild

        tournaments.clear()
        tournaments.addAll(loadTournaments())

        tournamentListModel.clear()
        for (tournament in tournaments) {
            tournamentListModel.addElement(getTournamentString(tournament))
        }

        currentGui.selectedChild = selectedChild
        if (selectedChild != null) {
            // indexOfFirst gives -1 when the saved tournament is no longer listed, which clears
            // the selection.
            tournamentList?.selectedIndex = tournaments.indexOfFirst { it.uuid == selectedChild }
        }

        SwingUtilities.invokeLater { pack() }
    }

    private fun refreshBouts(tournamentUuid: String, boutList: JList<String>?) {
        // This is the same save, reload and restore sequence as refreshTournaments, applied to
        // bouts.
        val selectedChild = currentGui.selectedChild

        bouts.clear()
        bouts.addAll(loadBouts(tournamentUuid))

        boutListModel.clear()
        for (bout in bouts) {
            boutListModel.addElement(getBoutString(bout))
        }

        currentGui.selectedChild = selectedChild
        if (selectedChild != null) {
            boutList?.selectedIndex = bouts.indexOfFirst { it.uuid == selectedChild }
        }

        SwingUtilities.invokeLater { pack() }
    }

    override fun showMoveRequest(arena: ArenaApi, playersToCompetitors: Map<Int, CompetitorApi>) {
        // The frame is built on the Swing event thread. Each request opens a new window.
        SwingUtilities.invokeLater {
            createStandaloneBoutDetailComponents(null, arena, playersToCompetitors)
        }
    }

    override fun notify(tournament: TournamentApi) {
        logger.debug("notifyTournament received")
        // Only the view type and the stored uuid matter here; the tournament passed in is not
        // read. The bout view ignores tournament updates.
        when (currentGui) {
            Gui.MAIN -> SwingUtilities.invokeLater { refreshMainMenu() }
            Gui.TOURNAMENT -> {
                // The tournament view is rebuilt only when its uuid is still among the cached
                // tournaments.
                val tournamentDetails = tournaments.firstOrNull { t -> t.uuid == currentGui.uuid }
                if (tournamentDetails != null) {
                    SwingUtilities.invokeLater { refreshTournamentDetails(tournamentDetails.uuid) }
                }
            }
            else -> {}
        }
    }

    override fun notify(bout: BoutApi) {
        logger.debug("notifyBout received")
        // The main view ignores bout updates. The bout view is redrawn only when the shown bout is
        // in the cached bouts.
        when (currentGui) {
            Gui.TOURNAMENT -> {
                val tournamentDetails = tournaments.firstOrNull { t -> t.uuid == currentGui.uuid }
                if (tournamentDetails != null) {
                    SwingUtilities.invokeLater { refreshTournamentDetails(tournamentDetails.uuid) }
                }
            }
            Gui.BOUT -> {
                val boutDetails = bouts.firstOrNull { t -> t.uuid == currentGui.uuid }
                if (boutDetails != null) {
                    SwingUtilities.invokeLater { showBoutDetails(boutDetails.uuid) }
                }
            }
            else -> {}
        }
    }

    /**
     * This only logs the call; every view branch is empty.
     */
    override fun notify(clientConfig: ClientConfigApi) {
        logger.debug("notifyClient received")
        when (currentGui) {
            Gui.MAIN -> {
            }
            Gui.TOURNAMENT -> {
            }
            Gui.BOUT -> {
            }
            else -> {}
        }
    }
}
