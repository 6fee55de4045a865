/*
 * Builds and drives a Swing admin window for a robot tournament server: a tabbed main menu with
 * System, Tournaments, Competitors and Spectators tabs, plus detail views for one tournament or
 * one client. Data comes from RobotWarsClient through the load and refresh methods into pairs of a
 * data list and a string list model, so a row index in a JList is also the index of its entry in
 * the data list. The gui object records which view is open, which element it shows and which tab
 * was last selected. refresh() reads that state to rebuild the same view after reloading all three
 * lists, and falls back to the matching tab when the element is gone. Every view change replaces
 * the whole content pane and calls pack(), and showMainMenu() and refresh() hand their work to the
 * Swing event thread with invokeLater.
 */
package com.solvirio.robotwars.mechanic.impl.admin

import com.solvirio.robotwars.mechanic.impl.api.ClientConfigApi
import com.solvirio.robotwars.mechanic.impl.api.GameConfigApi
import com.solvirio.robotwars.mechanic.impl.api.TournamentApi
import com.solvirio.robotwars.mechanic.impl.api.TournamentStateApi
import com.solvirio.robotwars.mechanic.impl.api.TournamentStatisticsApi

import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.GridLayout

import javax.swing.DefaultListModel
import javax.swing.DefaultListSelectionModel
import javax.swing.GroupLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JPasswordField
import javax.swing.JSpinner
import javax.swing.JTabbedPane
import javax.swing.JTextField
import javax.swing.ListSelectionModel
import javax.swing.OverlayLayout
import javax.swing.SpinnerNumberModel
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.event.ListDataEvent
import javax.swing.event.ListDataListener
import javax.swing.text.AbstractDocument
import javax.swing.text.AttributeSet
import javax.swing.text.DocumentFilter

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Acts as the GuiListener for the admin window. appState supplies the own client uuid, which marks
 * a row in the client lists, and the credentials kept when the login dialog is cancelled.
 */
class RobotWarsGui(
    private val client: RobotWarsClient,
    private val appState: AppState
) : JFrame(), GuiListener {

    /**
     * Failed loads are logged as warnings and button presses at debug level.
     */
    private val logger: Logger = LoggerFactory.getLogger("RobotWarsGui")

    /**
     * Each data list and the model after it are filled together by one refresh method in the same
     * order, so row i of the JList built on the model describes element i of the list. Button
     * handlers rely on this to turn a selected index into a uuid.
     */
    private val tournaments = mutableListOf<TournamentApi>()
    private val tournamentListModel = DefaultListModel<String>()
    private val competitors = mutableListOf<ClientConfigApi>()
    private val competitorListModel = DefaultListModel<String>()
    private val spectators = mutableListOf<ClientConfigApi>()
    private val spectatorListModel = DefaultListModel<String>()

    /**
     * View state shared by the menus, the detail views and refresh(). current is the open view,
     * uuid is the shown element's uuid (empty on the main menu), and tabIndex is the main-menu tab
     * to return to: 0 System, 1 Tournaments, 2 Competitors, 3 Spectators.
     */
    private val gui = object {
        var current: Gui = Gui.MAIN
        var uuid: String = ""
        var tabIndex: Int = 0
    }

    init {
        createUI()
    }

    /**
     * Only sets frame basics; the window gets content once a show method builds a view, and the
     * pack() done on every view change replaces the 600 by 500 size set here.
     */
    private fun createUI() {
        gui.tabIndex = 0
        title = "Admin"
        defaultCloseOperation = EXIT_ON_CLOSE

        setSize(600, 500)
        setLocationRelativeTo(null)
    }

    /**
     * Each loader goes through loadOrEmpty, so it returns an empty list instead of throwing.
     */
    private fun loadTournaments(): List<TournamentApi> {
        return loadOrEmpty { client.getAllTournaments() }
    }

    private fun loadCompetitors(): List<ClientConfigApi> {
        return loadOrEmpty { client.getAllCompetitors() }
    }

    private fun loadSpectators(): List<ClientConfigApi> {
        return loadOrEmpty { client.getAllSpectators() }
    }

    /**
     * A failed request, e.g. after a mistyped password, shows an empty list, so the main menu and
     * its "Reenter Login Credentials" button stay reachable.
     */
    private fun <T> loadOrEmpty(load: () -> List<T>): List<T> =
        runCatching(load).onFailure { logger.warn(it.localizedMessage) }.getOrDefault(emptyList())

    /**
     * Unlike the list loaders, this call is not wrapped in loadOrEmpty, so a failure propagates
     * out of showTournament.
     */
    private fun getTournamentStats(tournamentUuid: String): TournamentStatisticsApi {
        return client.getTournamentStatistics(tournamentUuid)
    }

    /**
     * Builds one row of the tournament list from a state marker, the name and the uuid; an OPEN
     * tournament also shows how many competitors have joined, e.g. three joined competitors end
     * the row in "(3 Spieler bereit)". The when has no else, so any new TournamentStateApi value
     * needs its own branch here before the code compiles.
     */
    private fun getTournamentString(tournament: TournamentApi): String {
        return when (tournament.state) {
            TournamentStateApi.OPEN ->
                "(O) ${tournament.name} (${tournament.uuid}) (${tournament.competitors.size} Spieler bereit)"

            TournamentStateApi.STARTED ->
                "(…) ${tournament.name} (${tournament.uuid})"

            TournamentStateApi.FINISHED ->
                "(X) ${tournament.name} (${tournament.uuid})"
        }
    }

    /**
     * Rows are HTML so the entry whose uuid equals appState.clientUuid can carry a red marker. The
     * arrow is written with entities because a raw "<" would be read as the start of a tag.
     */
    private fun getClientString(client: ClientConfigApi): String {
        if (client.uuid == appState.clientUuid) {
            return "<html>${client.name} (${client.uuid})<font color='red'>&nbsp;&lt;-&nbsp;me<font></html>"
        } else {
            return "<html>${client.name} (${client.uuid})</html>"
        }
    }

    /**
     * Replaces the whole content pane with the tabbed pane, which fills it in both directions;
     * pack() then sizes the frame to the new content.
     */
    private fun createMainLayout(tabs: JTabbedPane) {
        contentPane.removeAll()

        val gl = GroupLayout(contentPane)
        contentPane.layout = gl
        gl.setAutoCreateContainerGaps(true)
        gl.setAutoCreateGaps(true)

        gl.setHorizontalGroup(
            gl.createSequentialGroup()
                .addGroup(
                    gl.createParallelGroup()
                        .addComponent(tabs)
                )
        )

        gl.setVerticalGroup(
            gl.createParallelGroup()
                .addGroup(
                    gl.createSequentialGroup()
                        .addComponent(tabs)
                )
        )

        pack()
    }

    /**
     * Stacks the two System buttons in one column, top to bottom, in the order given.
     */
    private fun createSystemMainLayout(
        loginCredentialsButton: JButton,
        registerSpectatorButton: JButton,
    ): JPanel {
        val panel = JPanel()
        val gl = GroupLayout(panel)
        panel.layout = gl
        gl.setAutoCreateContainerGaps(true)
        gl.setAutoCreateGaps(true)

        gl.setHorizontalGroup(
            gl.createSequentialGroup()
                .addGroup(
                    gl.createParallelGroup()
                        .addComponent(loginCredentialsButton)
                        .addComponent(registerSpectatorButton)
                )
        )

        gl.setVerticalGroup(
            gl.createParallelGroup()
                .addGroup(
                    gl.createSequentialGroup()
                        .addComponent(loginCredentialsButton)
                        .addComponent(registerSpectatorButton)
                )
        )

        return panel
    }

    /**
     * Puts the buttons in a left column, stacked in the given order, with the list area to their
     * right and top-aligned with the first button.
     */
    private fun createTournamentMainLayout(
        createButton: JComponent,
        startButton: JComponent,
        showButton: JComponent,
        reloadButton: JComponent,
        deleteButton: JComponent,
        tournamentList: JComponent,
        noTournamentsLabel: JLabel,
    ): JPanel {
        val panel = JPanel()
        val gl = GroupLayout(panel)
        panel.layout = gl
        gl.setAutoCreateContainerGaps(true)
        gl.setAutoCreateGaps(true)

        // List and empty-label share one OverlayLayout panel, so they occupy the same spot;
        // updateListVisibility makes only one of them visible at a time.
        val tournamentListPanel = JPanel()
        tournamentListPanel.layout = OverlayLayout(tournamentListPanel)
        tournamentListPanel.add(tournamentList)
        tournamentListPanel.add(noTournamentsLabel)

        gl.setHorizontalGroup(
            gl.createSequentialGroup()
                .addGroup(
                    gl.createParallelGroup()
                        .addComponent(createButton)
                        .addComponent(startButton)
                        .addComponent(showButton)
                        .addComponent(reloadButton)
                        .addComponent(deleteButton)
                )
                .addGroup(
                    gl.createParallelGroup()
                        .addComponent(tournamentListPanel)
                )
        )

        gl.setVerticalGroup(
            gl.createParallelGroup()
                .addGroup(
                    gl.createSequentialGroup()
                        .addComponent(createButton)
                        .addComponent(startButton)
                        .addComponent(showButton)
                        .addComponent(reloadButton)
                        .addComponent(deleteButton)
                )
                .addGroup(
                    gl.createSequentialGroup()
                        .addComponent(tournamentListPanel)
                )
        )

        return panel
    }

    /**
     * Same shape as the tournament tab, with four buttons and the combined create-and-start button
     * first.
     */
    private fun createCompetitorMainLayout(
        createAndStartButton: JComponent,
        showButton: JComponent,
        deleteButton: JComponent,
        reloadButton: JComponent,
        competitorList: JComponent,
        noCompetitorsLabel: JLabel,
    ): JPanel {
        val panel = JPanel()
        val gl = GroupLayout(panel)
        panel.layout = gl
        gl.setAutoCreateContainerGaps(true)
        gl.setAutoCreateGaps(true)

        // Same overlay of list and empty-label as in the tournament tab.
        val competitorListPanel = JPanel()
        competitorListPanel.layout = OverlayLayout(competitorListPanel)
        competitorListPanel.add(competitorList)
        competitorListPanel.add(noCompetitorsLabel)

        gl.setHorizontalGroup(
            gl.createSequentialGroup()
                .addGroup(
                    gl.createParallelGroup()
                        .addComponent(createAndStartButton)
                        .addComponent(showButton)
                        .addComponent(deleteButton)
                        .addComponent(reloadButton)
                )
                .addGroup(
                    gl.createParallelGroup()
                        .addComponent(competitorListPanel)
                )
        )

        gl.setVerticalGroup(
            gl.createParallelGroup()
                .addGroup(
                    gl.createSequentialGroup()
                        .addComponent(createAndStartButton)
                        .addComponent(showButton)
                        .addComponent(deleteButton)
                        .addComponent(reloadButton)
                )
                .addGroup(
                    gl.createParallelGroup()
                        .addComponent(competitorListPanel)
                )
        )

        return panel
    }


    /**
     * Spectator tab: three buttons beside the overlaid list and empty-label, laid out like the
     * other tabs.
     */
    private fun createSpectatorMainLayout(
        showButton: JComponent,
        deleteButton: JComponent,
        reloadButton: JComponent,
        spectatorList: JComponent,
        noSpectatorsLabel: JLabel,
    ): JPanel {
        val panel = JPanel()
        val gl = GroupLayout(panel)
        panel.layout = gl
        gl.setAutoCreateContainerGaps(true)
        gl.setAutoCreateGaps(true)

        val spectatorListPanel = JPanel()
        spectatorListPanel.layout = OverlayLayout(spectatorListPanel)
        spectatorListPanel.add(spectatorList)
        spectatorListPanel.add(noSpectatorsLabel)

        gl.setHorizontalGroup(
            gl.createSequentialGroup()
                .addGroup(
                    gl.createParallelGroup()
                        .addComponent(showButton)
                        .addComponent(deleteButton)
                        .addComponent(reloadButton)
                )
                .addGroup(
                    gl.createParallelGroup()
                        .addComponent(spectatorListPanel)
                )
        )

        gl.setVerticalGroup(
            gl.createParallelGroup()
                .addGroup(
                    gl.createSequentialGroup()
                        .addComponent(showButton)
                        .addComponent(deleteButton)
                        .addComponent(reloadButton)
                )
                .addGroup(
                    gl.createParallelGroup()
                        .addComponent(spectatorListPanel)
                )
        )

        return panel
    }


    /**
     * Detail view layout: the Back button in its own column at the top left and the data panel to
     * its right. Like createMainLayout, it clears the content pane first and packs the frame at
     * the end.
     */
    private fun createElementLayout(backButton: JComponent, elementData: JComponent) {
        contentPane.removeAll()

        val gl = GroupLayout(contentPane)
        contentPane.layout = gl
        gl.setAutoCreateContainerGaps(true)
        gl.setAutoCreateGaps(true)

        gl.setHorizontalGroup(
            gl.createSequentialGroup()
                .addGroup(
                    gl.createParallelGroup()
                        .addComponent(backButton)
                )
                .addGroup(
                    gl.createParallelGroup()
                        .addComponent(elementData)
                )
        )

        gl.setVerticalGroup(
            gl.createParallelGroup()
                .addGroup(
                    gl.createSequentialGroup()
                        .addComponent(backButton)
                )
                .addGroup(
                    gl.createSequentialGroup()
                        .addComponent(elementData)
                )
        )

        pack()
    }

    /**
     * Shows a modal form of tournament settings and returns them as a GameConfigApi. It returns
     * null when the user cancels, or when GameConfigApi.Validator reports problems; in that case
     * the problems appear in an error dialog and the form is not reopened. selectedCompetitorUuids
     * is passed through unchanged: empty for New Open Tournament, and the chosen competitors for
     * Create And Start.
     */
    private fun getGameConfig(selectedCompetitorUuids: List<String> = emptyList()): GameConfigApi? {
        val panel = JPanel(BorderLayout(5, 5))
        // Two columns, label then control, one row per setting; the fixed preferred size sets the
        // dialog's form area to 600 by 500.
        val controls = JPanel(GridLayout(0, 2, 2, 2))
        controls.preferredSize = Dimension(600, 500)
        controls.add(JLabel("Match Name", SwingConstants.RIGHT))
        val matchName = JTextField()
        controls.add(matchName)
        controls.add(JLabel("Arena Size", SwingConstants.RIGHT))
        // Every spinner uses a Double model, even for whole-number settings, so each value is read
        // back as a Double; toInt() below drops any fraction, e.g. 10.0 becomes 10.
        val arenaSizeModel = SpinnerNumberModel(10.0, 5.0, Double.MAX_VALUE, 1.0)
        val arenaSize = JSpinner(arenaSizeModel)
        controls.add(arenaSize)
        controls.add(JLabel("Pairing Size", SwingConstants.RIGHT))
        // Pairing size is limited to 2 or 3.
        val pairingSizeModel = SpinnerNumberModel(2.0, 2.0, 3.0, 1.0)
        val pairingSize = JSpinner(pairingSizeModel)
        controls.add(pairingSize)
        controls.add(JLabel("Energy Refill per Round", SwingConstants.RIGHT))
        val energyRefillPerRoundModel = SpinnerNumberModel(1.0, 0.0, Double.MAX_VALUE, 1.0)
        val energyRefillPerRound = JSpinner(energyRefillPerRoundModel)
        controls.add(energyRefillPerRound)
        controls.add(JLabel("Robot Health Initial", SwingConstants.RIGHT))
        val robotHealthInitialModel = SpinnerNumberModel(10.0, 0.0, Double.MAX_VALUE, 1.0)
        val robotHealthInitial = JSpinner(robotHealthInitialModel)
        controls.add(robotHealthInitial)
        controls.add(JLabel("Robot Energy Initial", SwingConstants.RIGHT))
        val robotEnergyInitialModel = SpinnerNumberModel(10.0, 0.0, Double.MAX_VALUE, 1.0)
        val robotEnergyInitial = JSpinner(robotEnergyInitialModel)
        controls.add(robotEnergyInitial)
        controls.add(JLabel("Robot Energy Max", SwingConstants.RIGHT))
        val robotEnergyMaxModel = SpinnerNumberModel(10.0, 0.0, Double.MAX_VALUE, 1.0)
        val robotEnergyMax = JSpinner(robotEnergyMaxModel)
        controls.add(robotEnergyMax)
        controls.add(JLabel("Robot Shield Initial", SwingConstants.RIGHT))
        val robotShieldInitialModel = SpinnerNumberModel(10.0, 0.0, Double.MAX_VALUE, 1.0)
        val robotShieldInitial = JSpinner(robotShieldInitialModel)
        controls.add(robotShieldInitial)
        controls.add(JLabel("Robot Shield Max", SwingConstants.RIGHT))
        val robotShieldMaxModel = SpinnerNumberModel(10.0, 0.0, Double.MAX_VALUE, 1.0)
        val robotShieldMax = JSpinner(robotShieldMaxModel)
        controls.add(robotShieldMax)
        controls.add(JLabel("Terrain Water Chance", SwingConstants.RIGHT))
        // Chances are fractions from 0.0 to 1.0 in steps of 0.01 and are passed on as Double
        // without conversion.
        val terrainWaterChanceModel = SpinnerNumberModel(0.1, 0.0, 1.0, 0.01)
        val terrainWaterChance = JSpinner(terrainWaterChanceModel)
        controls.add(terrainWaterChance)
        controls.add(JLabel("Terrain Rock Chance", SwingConstants.RIGHT))
        val terrainRockChanceModel = SpinnerNumberModel(0.2, 0.0, 1.0, 0.01)
        val terrainRockChance = JSpinner(terrainRockChanceModel)
        controls.add(terrainRockChance)
        controls.add(JLabel("Effect Burnable Chance", SwingConstants.RIGHT))
        val effectBurnableChanceModel = SpinnerNumberModel(0.1, 0.0, 1.0, 0.01)
        val effectBurnableChance = JSpinner(effectBurnableChanceModel)
        controls.add(effectBurnableChance)
        controls.add(JLabel("Effect Energy Chance", SwingConstants.RIGHT))
        val effectEnergyChanceModel = SpinnerNumberModel(0.05, 0.0, 1.0, 0.01)
        val effectEnergyChance = JSpinner(effectEnergyChanceModel)
        controls.add(effectEnergyChance)
        controls.add(JLabel("Effect Energy Max", SwingConstants.RIGHT))
        // Effect Energy Max has a minimum of 1, while the robot values may go down to 0.
        val effectEnergyMaxModel = SpinnerNumberModel(10.0, 1.0, Double.MAX_VALUE, 1.0)
        val effectEnergyMax = JSpinner(effectEnergyMaxModel)
        controls.add(effectEnergyMax)
        controls.add(JLabel("Random Seed", SwingConstants.RIGHT))
        // The seed field accepts digits only; see getRandomSeedTextField.
        val randomSeed = getRandomSeedTextField()
        controls.add(randomSeed)

        panel.add(controls, BorderLayout.WEST)

        // keep the initial values consistent with the maximum values
        robotEnergyMaxModel.addChangeListener {
            // Trace: with both values at 10, lowering the maximum to 5 pulls the initial value
            // down to 5. The change this causes on the initial spinner then finds 5 > 5 false, so
            // the two listeners do not bounce back and forth.
            if ((robotEnergyInitial.value as Double) > (robotEnergyMax.value as Double)) {
                robotEnergyInitial.value = robotEnergyMax.value
            }
        }
        // The reverse direction: raising initial energy to 15 while the maximum is 10 lifts the
        // maximum to 15 instead of blocking the input.
        robotEnergyInitial.addChangeListener {
            if ((robotEnergyInitial.value as Double) > (robotEnergyMax.value as Double)) {
                robotEnergyMax.value = robotEnergyInitial.value
            }
        }
        // Shield values follow the same two-way rule as energy, so after either spinner changes,
        // the initial shield is not above the maximum.
        robotShieldMaxModel.addChangeListener {
            if ((robotShieldInitial.value as Double) > (robotShieldMax.value as Double)) {
                robotShieldInitial.value = robotShieldMax.value
            }
        }
        robotShieldInitial.addChangeListener {
            if ((robotShieldInitial.value as Double) > (robotShieldMax.value as Double)) {
                robotShieldMax.value = robotShieldInitial.value
            }
        }

        // Modal: the method waits here while the user edits the form.
        val confirmDialog =
            JOptionPane.showConfirmDialog(
                this,
                panel,
                "New Open Tournament",
                JOptionPane.OK_CANCEL_OPTION
            )

        // Any other result, such as Cancel or closing the dialog, skips building the config and
        // returns null.
        if (confirmDialog == JOptionPane.OK_OPTION) {
            // Arguments are positional and ordered as the GameConfigApi constructor expects, which
            // differs from the order of the form rows, so a new setting must go at its constructor
            // position. The seed is null when the field is empty or its digits exceed the Long
            // range, e.g. "42" gives 42L, while twenty nines give null.
            val gameConfigApi = GameConfigApi(
                matchName.text,
                (arenaSize.value as Double).toInt(),
                (pairingSize.value as Double).toInt(),
                (energyRefillPerRound.value as Double).toInt(),
                selectedCompetitorUuids,
                terrainWaterChance.value as Double,
                terrainRockChance.value as Double,
                effectBurnableChance.value as Double,
                effectEnergyChance.value as Double,
                (effectEnergyMax.value as Double).toInt(),
                (robotHealthInitial.value as Double).toInt(),
                (robotEnergyInitial.value as Double).toInt(),
                (robotEnergyMax.value as Double).toInt(),
                (robotShieldInitial.value as Double).toInt(),
                (robotShieldMax.value as Double).toInt(),
                randomSeed.text.toLongOrNull()
            )

            // Validation runs only after OK; an empty result means the config is accepted as is.
            val validationResult = GameConfigApi.Validator.validate(gameConfigApi)
            if (validationResult.isEmpty()) {
                return gameConfigApi
            } else {
                // With a null parent, the error dialog is not placed over this frame; afterwards
                // the method falls through and returns null.
                JOptionPane.showMessageDialog(null, validationResult, "Error", JOptionPane.ERROR_MESSAGE)
            }
        }

        return null
    }

    /**
     * Creates the Random Seed field with a DocumentFilter that rejects any insertion or
     * replacement as a whole if it contains a non-digit, e.g. pasting "12a" inserts nothing while
     * "123" goes in. Null or empty text passes, so replacing a selection with nothing still works,
     * and removals are not filtered at all.
     */
    private fun getRandomSeedTextField(): JTextField {
        val randomSeed = JTextField()
        val document = randomSeed.document
        // only digits may be entered
        (document as AbstractDocument).documentFilter = object : DocumentFilter() {
            override fun insertString(fb: DocumentFilter.FilterBypass, offset: Int, string: String?, attr: AttributeSet?) {
                if (string == null || string.all { it.isDigit() }) {
                    super.insertString(fb, offset, string, attr)
                }
            }

            override fun replace(fb: DocumentFilter.FilterBypass, offset: Int, length: Int, text: String?, attrs: AttributeSet?) {
                if (text == null || text.all { it.isDigit() }) {
                    super.replace(fb, offset, length, text, attrs)
                }
            }
        }
        return randomSeed
    }

    /**
     * Reloads from the client and rewrites the model in one pass. Each model change fires the list
     * data listener installed by the tab, which switches between list and empty-label. On a failed
     * load, both the data list and the model end up empty.
     */
    private fun refreshTournaments() {
        tournaments.clear()
        tournaments.addAll(loadTournaments())

        tournamentListModel.clear()
        for (tournament in tournaments) {
            tournamentListModel.addElement(getTournamentString(tournament))
        }
    }

    /**
     * Same as refreshTournaments, for competitors; rows are rendered by getClientString so the own
     * client is marked.
     */
    private fun refreshCompetitors() {
        competitors.clear()
        competitors.addAll(loadCompetitors())

        competitorListModel.clear()
        for (competitor in competitors) {
            competitorListModel.addElement(getClientString(competitor))
        }
    }

    /**
     * Same as refreshCompetitors, for spectators.
     */
    private fun refreshSpectators() {
        spectators.clear()
        spectators.addAll(loadSpectators())

        spectatorListModel.clear()
        for (spectator in spectators) {
            spectatorListModel.addElement(getClientString(spectator))
        }
    }

    /**
     * Opens the detail view of one tournament. The gui state is set first so a later refresh()
     * reopens this view for the same uuid. Statistics are fetched once and indexed by uuid; a
     * competitor without an entry shows 0 wins, and if two entries share a uuid, associateBy keeps
     * the later one.
     */
    private fun showTournament(tournamentApi: TournamentApi) {
        gui.current = Gui.TOURNAMENT
        gui.uuid = tournamentApi.uuid

        val tournamentStats = getTournamentStats(tournamentApi.uuid)
            .stats
            .associateBy { it.uuid }

        // Reloads the tournament list and model as well; the view below draws only from the
        // tournamentApi argument and the statistics.
        refreshTournaments()

        val backButton = JButton("Back")
        // Back clears gui.uuid and always returns to the Tournaments tab (index 1), whatever tab
        // gui.tabIndex holds.
        backButton.addActionListener {
            logger.debug("Return to Main Menu")
            gui.uuid = ""
            showMainMenu(1)
        }

        // Labels and values sit in two one-column grids with equal row heights. Each add to one
        // grid must be matched by one add to the other, or the rows stop lining up.
        val tournamentData = JPanel(BorderLayout(5, 5))
        val tournamentDataLabels = JPanel(GridLayout(0, 1, 2, 2))
        val tournamentDataValues = JPanel(GridLayout(0, 1, 2, 2))
        tournamentData.add(tournamentDataLabels, BorderLayout.WEST)
        tournamentData.add(tournamentDataValues, BorderLayout.CENTER)
        tournamentDataLabels.add(JLabel("Name:", SwingConstants.RIGHT))
        tournamentDataValues.add(JLabel("${tournamentApi.name} (${tournamentApi.uuid})"))
        tournamentDataLabels.add(JLabel("State:", SwingConstants.RIGHT))
        tournamentDataValues.add(JLabel(tournamentApi.state.toString()))
        tournamentDataLabels.add(JLabel("Number of Bouts:", SwingConstants.RIGHT))
        // Shows "none" when bouts is null; an empty list shows 0.
        tournamentDataValues.add(JLabel(" ${tournamentApi.bouts?.size ?: "none"}"))
        // Competitors are numbered from 0 by their position in the tournament's competitor list.
        for (competitor in tournamentApi.competitors) {
            tournamentDataLabels.add(
                JLabel(
                    "Competitor ${tournamentApi.competitors.indexOf(competitor)}:",
                    SwingConstants.RIGHT
                )
            )
            val wins = tournamentStats[competitor.uuid]?.wins ?: 0
            tournamentDataValues.add(
                JLabel(
                    " ${competitor.name} (${competitor.uuid}) has $wins wins"
                )
            )
        }
        val parameters = tournamentApi.parameters
        tournamentDataLabels.add(JLabel("Bounds:", SwingConstants.RIGHT))
        // Bounds are shown with columns before rows, e.g. "20 x 15".
        tournamentDataValues.add(JLabel(" ${parameters.bounds.cols} x ${parameters.bounds.rows}"))
        tournamentDataLabels.add(JLabel("Energy Refill:", SwingConstants.RIGHT))
        tournamentDataValues.add(JLabel("${parameters.energyRefillPerRound} refilled per round"))
        tournamentDataLabels.add(JLabel("Terrain:", SwingConstants.RIGHT))
        // Chances are shown as whole percents by multiplying by 100 and cutting off the fraction,
        // e.g. 0.25 becomes 25%.
        tournamentDataValues.add(JLabel("Chance for Water of ${(parameters.terrainWaterChance * 100).toInt()}%"))
        tournamentDataLabels.add(JLabel("Terrain:", SwingConstants.RIGHT))
        tournamentDataValues.add(JLabel("Chance for Rock of ${(parameters.terrainRockChance * 100).toInt()}%"))
        tournamentDataLabels.add(JLabel("Effects:", SwingConstants.RIGHT))
        tournamentDataValues.add(JLabel("Chance for Burnable of ${(parameters.effectBurnableChance * 100).toInt()}%"))
        tournamentDataLabels.add(JLabel("Effects:", SwingConstants.RIGHT))
        tournamentDataValues.add(JLabel("Chance for Energy of ${(parameters.effectEnergyChance * 100).toInt()}%"))
        tournamentDataLabels.add(JLabel("Robot:", SwingConstants.RIGHT))
        tournamentDataValues.add(JLabel("initial Health is ${parameters.robotHealthInitial}"))
        tournamentDataLabels.add(JLabel("Robot:", SwingConstants.RIGHT))
        tournamentDataValues.add(JLabel("initial Energy is ${parameters.robotEnergyInitial}"))
        tournamentDataLabels.add(JLabel("Robot:", SwingConstants.RIGHT))
        tournamentDataValues.add(JLabel("maximum Energy is ${parameters.robotEnergyMax}"))
        tournamentDataLabels.add(JLabel("Robot:", SwingConstants.RIGHT))
        tournamentDataValues.add(JLabel("initial Shield is ${parameters.robotShieldInitial}"))
        tournamentDataLabels.add(JLabel("Robot:", SwingConstants.RIGHT))
        tournamentDataValues.add(JLabel("maximum Shield is ${parameters.robotShieldMax}"))

        createElementLayout(backButton, tournamentData)
    }

    /**
     * Opens the detail view of a competitor or spectator, depending on guiType. guiType becomes
     * gui.current, so refresh() can look the client up again in the matching list. Only that list
     * is reloaded, any other Gui value reloads nothing, and the view shows just the name and uuid.
     */
    private fun showClient(clientApi: ClientConfigApi, guiType: Gui) {
        gui.current = guiType
        gui.uuid = clientApi.uuid

        when (gui.current) {
            Gui.COMPETITOR -> refreshCompetitors()
            Gui.SPECTATOR -> refreshSpectators()
            else -> {}
        }

        val backButton = JButton("Back")
        // Unlike the tournament view, Back returns to gui.tabIndex, the tab that was selected when
        // Show was pressed.
        backButton.addActionListener {
            logger.debug("Return to Main Menu")
            gui.uuid = ""
            showMainMenu(gui.tabIndex)
        }

        val clientData = JPanel(BorderLayout(5, 5))
        val clientDataLabels = JPanel(GridLayout(0, 1, 2, 2))
        val clientDataValues = JPanel(GridLayout(0, 1, 2, 2))
        clientData.add(clientDataLabels, BorderLayout.WEST)
        clientData.add(clientDataValues, BorderLayout.CENTER)
        clientDataLabels.add(JLabel("Name:", SwingConstants.RIGHT))
        clientDataValues.add(JLabel("${clientApi.name} (${clientApi.uuid})"))

        createElementLayout(backButton, clientData)
    }

    /**
     * System tab: buttons to enter new login credentials and to register a spectator. Both act
     * only through the client and do not rebuild the view themselves.
     */
    private fun createSystemMainMenu(): JPanel {
        val loginCredentialsButton = JButton("<html>Reenter Login<br />Credentials</html>")
        loginCredentialsButton.addActionListener {
            logger.debug("Reenter Login Spectator")
            // The login dialog blocks until closed; Cancel or close passes the credentials already
            // in use to the client again.
            client.login(getLoginCredentials())
        }

        val registerSpectatorButton = JButton("<html>Register Spectator</html>")
        registerSpectatorButton.addActionListener {
            logger.debug("Register Spectator")
            client.registerSpectator()
        }

        return createSystemMainLayout(
            loginCredentialsButton,
            registerSpectatorButton,
        )
    }

    /**
     * Builds the Tournaments tab around the shared tournamentListModel. Start, Show and Delete
     * begin disabled and are switched by the selection listener at the end, so they work only with
     * exactly one row selected, and Start only for an OPEN tournament with at least two
     * competitors.
     */
    private fun createTournamentMainMenu(): JPanel {
        val noTournamentsLabel = JLabel("No tournaments available")

        val tournamentList = JList<String>(tournamentListModel)
        tournamentList.visibleRowCount = 10
        tournamentList.selectionMode = ListSelectionModel.SINGLE_SELECTION
        // showMainMenu rebuilds this tab on every call against the same model, so every listener
        // already on the model is removed before a new one is bound to this build's list and
        // label.
        tournamentListModel.listDataListeners.forEach {
            tournamentListModel.removeListDataListener(it)
        }
        tournamentListModel.addListDataListener(object : ListDataListener {
            override fun contentsChanged(e: ListDataEvent?) {
                updateListVisibility(tournamentList, tournamentListModel, noTournamentsLabel)
            }

            override fun intervalRemoved(e: ListDataEvent?) {
                updateListVisibility(tournamentList, tournamentListModel, noTournamentsLabel)
            }

            override fun intervalAdded(e: ListDataEvent?) {
                updateListVisibility(tournamentList, tournamentListModel, noTournamentsLabel)
            }
        })
        // Refreshing after the listener is added lets the clear and add events set the visibility
        // of this build's list and label.
        refreshTournaments()

        val createButton = JButton("<html>New Open<br />Tournament</html>")
        // Creates an open tournament with no preselected competitors; the list here changes only
        // through a later refresh or Reload.
        createButton.addActionListener {
            logger.debug("Create open Tournament")
            val gameConfigApi = getGameConfig()
            if (gameConfigApi != null) {
                client.createTournament(gameConfigApi)
            } else {
                logger.warn("user canceled")
            }
        }

        val startButton = JButton("<html>Start</html>")
        startButton.isEnabled = false
        startButton.addActionListener {
            logger.debug("Start Tournament")
            // selectedIndex is -1 with no selection, which getOrNull turns into null and the
            // warning. also returns the uuid itself, so the elvis branch runs only when no
            // tournament was found.
            tournaments
                .getOrNull(tournamentList.selectedIndex)
                ?.uuid
                ?.also { client.startTournament(it) }
                ?: logger.warn("tournament index out of bounds")
        }

        val showButton = JButton("<html>Show</html>")
        showButton.isEnabled = false
        showButton.addActionListener {
            logger.debug("Show Tournament")
            tournaments
                .getOrNull(tournamentList.selectedIndex)
                ?.also { showTournament(it) }
                ?: logger.warn("tournament index out of bounds")
        }

        val deleteButton = JButton("<html>Delete</html>")
        deleteButton.isEnabled = false
        deleteButton.addActionListener {
            logger.debug("Delete Tournament")
            tournaments
                .getOrNull(tournamentList.selectedIndex)
                ?.uuid
                ?.also { client.deleteTournament(it) }
                ?: logger.warn("tournament index out of bounds")
        }

        val reloadButton = JButton("<html>Reload</html>")
        reloadButton.addActionListener {
            // Reload rebuilds the whole menu through showMainMenu, which reloads all three lists,
            // and reopens this tab (index 1).
            showMainMenu(1)
        }

        // Recomputes all three buttons on every selection change, so a button's state always
        // matches the current selection.
        tournamentList.addListSelectionListener {
            startButton.isEnabled = isSelectedTournamentReady(tournamentList, tournaments)
            showButton.isEnabled = isElementSelected(tournamentList)
            deleteButton.isEnabled = isElementSelected(tournamentList)
        }

        return createTournamentMainLayout(
            createButton,
            startButton,
            showButton,
            reloadButton,
            deleteButton,
            tournamentList,
            noTournamentsLabel,
        )
    }

    /**
     * Builds the Competitors tab. Its list uses the toggle selection model, so several competitors
     * can be picked by clicking; Create And Start needs at least two selected, while Show and
     * Delete need exactly one.
     */
    private fun createCompetitorMainMenu(): JPanel {
        val noCompetitorsLabel = JLabel("No competitors available")

        val competitorList = JList<String>(competitorListModel)
        competitorList.visibleRowCount = 10
        competitorList.selectionModel = toggleListSelectionModel()

        competitorListModel.listDataListeners.forEach {
            competitorListModel.removeListDataListener(it)
        }
        competitorListModel.addListDataListener(object : ListDataListener {
            override fun contentsChanged(e: ListDataEvent?) {
                updateListVisibility(competitorList, competitorListModel, noCompetitorsLabel)
            }

            override fun intervalRemoved(e: ListDataEvent?) {
                updateListVisibility(competitorList, competitorListModel, noCompetitorsLabel)
            }

            override fun intervalAdded(e: ListDataEvent?) {
                updateListVisibility(competitorList, competitorListModel, noCompetitorsLabel)
            }
        })
        refreshCompetitors()

        val createAndStartButton = JButton("<html>Create And Start<br />Tournament</html>")
        createAndStartButton.isEnabled = false
        createAndStartButton.addActionListener {
            logger.debug("Create and start Tournament with selected competitors")
            // Selected indices are mapped through the parallel competitors list to uuids, in
            // ascending index order; e.g. rows 0 and 2 give the uuids of the first and third
            // competitor.
            val selectedCompetitorUuids = competitorList
                .selectedIndices
                .map { competitors[it] }
                .map { competitor -> competitor.uuid }

            val gameConfigApi = getGameConfig(selectedCompetitorUuids)
            if (gameConfigApi != null) {
                client.createTournament(gameConfigApi)
            }
        }

        val showButton = JButton("<html>Show</html>")
        showButton.isEnabled = false
        showButton.addActionListener {
            logger.debug("Show Competitor")
            // With no selection, getOrNull yields null and the click does nothing; unlike Delete,
            // it logs no warning.
            competitors
                .getOrNull(competitorList.selectedIndex)
                ?.also { showClient(it, Gui.COMPETITOR) }
        }

        val deleteButton = JButton("<html>Delete</html>")
        deleteButton.isEnabled = false
        deleteButton.addActionListener {
            logger.debug("Delete Competitor")
            competitors
                .getOrNull(competitorList.selectedIndex)
                ?.uuid
                ?.also { client.deleteCompetitor(it) }
                ?: logger.warn("competitor index out of bounds")
        }

        val reloadButton = JButton("<html>Reload</html>")
        reloadButton.addActionListener {
            // Reload rebuilds the whole menu and reopens the Competitors tab (index 2).
            showMainMenu(2)
        }

        competitorList.addListSelectionListener {
            // The range 2..Int.MAX_VALUE means two or more selected rows, while the default range
            // of isElementSelected means exactly one.
            createAndStartButton.isEnabled = isElementSelected(competitorList, 2..Int.MAX_VALUE)
            showButton.isEnabled = isElementSelected(competitorList)
            deleteButton.isEnabled = isElementSelected(competitorList)
        }

        return createCompetitorMainLayout(
            createAndStartButton,
            showButton,
            deleteButton,
            reloadButton,
            competitorList,
            noCompetitorsLabel,
        )
    }


    /**
     * Builds the Spectators tab with single selection; Show and Delete need exactly one selected
     * row.
     */
    private fun createSpectatorMainMenu(): JPanel {
        val noSpectatorsLabel = JLabel("No spectators available")

        val spectatorList = JList<String>(spectatorListModel)
        spectatorList.visibleRowCount = 10
        spectatorList.selectionMode = ListSelectionModel.SINGLE_SELECTION
        spectatorListModel.listDataListeners.forEach {
            spectatorListModel.removeListDataListener(it)
        }
        spectatorListModel.addListDataListener(object : ListDataListener {
            override fun contentsChanged(e: ListDataEvent?) {
                updateListVisibility(spectatorList, spectatorListModel, noSpectatorsLabel)
            }

            override fun intervalRemoved(e: ListDataEvent?) {
                updateListVisibility(spectatorList, spectatorListModel, noSpectatorsLabel)
            }

            override fun intervalAdded(e: ListDataEvent?) {
                updateListVisibility(spectatorList, spectatorListModel, noSpectatorsLabel)
            }
        })
        refreshSpectators()

        val showButton = JButton("<html>Show</html>")
        showButton.isEnabled = false
        showButton.addActionListener {
            logger.debug("Show Spectator")
            spectators
                .getOrNull(spectatorList.selectedIndex)
                ?.also { showClient(it, Gui.SPECTATOR) }
        }

        val deleteButton = JButton("<html>Delete</html>")
        deleteButton.isEnabled = false
        deleteButton.addActionListener {
            logger.debug("Delete Spectator")
            spectators
                .getOrNull(spectatorList.selectedIndex)
                ?.uuid
                ?.also { client.deleteSpectator(it) }
                ?: logger.warn("spectator index out of bounds")
        }

        val reloadButton = JButton("<html>Reload</html>")
        reloadButton.addActionListener {
            // Reload rebuilds the whole menu and reopens the Spectators tab (index 3).
            showMainMenu(3)
        }

        spectatorList.addListSelectionListener {
            showButton.isEnabled = isElementSelected(spectatorList)
            deleteButton.isEnabled = isElementSelected(spectatorList)
        }

        return createSpectatorMainLayout(
            showButton,
            deleteButton,
            reloadButton,
            spectatorList,
            noSpectatorsLabel,
        )
    }

    /**
     * A plain click calls setSelectionInterval with the clicked index. The override turns that
     * into adding or removing the interval, depending on whether index0 is already selected, so
     * clicks add or drop rows one at a time instead of replacing the selection. Only index0 is
     * checked, so the whole interval is added or removed together.
     */
    private fun toggleListSelectionModel(): DefaultListSelectionModel {
        // clicking an entry toggles its selection
        return object : DefaultListSelectionModel() {
            override fun setSelectionInterval(index0: Int, index1: Int) {
                if (super.isSelectedIndex(index0)) {
                    super.removeSelectionInterval(index0, index1)
                } else {
                    super.addSelectionInterval(index0, index1)
                }
            }
        }
    }

    /**
     * Shows either the list or the empty-label: an empty model hides the list and shows the label,
     * and any content does the opposite.
     */
    private fun <T> updateListVisibility(list: JList<T>, model: DefaultListModel<String>, label: JLabel) {
        val empty = model.isEmpty()
        list.isVisible = !empty
        label.isVisible = empty
    }

    /**
     * True when the number of selected rows falls in validRange; the default 1..1 means exactly
     * one, so two selected rows disable the single-item buttons.
     */
    private fun isElementSelected(list: JList<String>, validRange: IntRange = 1..1): Boolean = list.selectedIndices.size in validRange

    /**
     * Checking for exactly one selection first means selectedIndex is not -1 when it indexes
     * tournaments. Ready means OPEN with at least two competitors, e.g. an open tournament with
     * one competitor keeps Start disabled.
     */
    private fun isSelectedTournamentReady(list: JList<String>, tournaments: List<TournamentApi>): Boolean {
        if (!isElementSelected(list)) {
            return false
        }

        val tournamentApi = tournaments[list.selectedIndex]
        return tournamentApi.state == TournamentStateApi.OPEN
            && tournamentApi.competitors.size >= 2
    }

    /**
     * Rebuilds the whole main menu from scratch, and each tab builder reloads its list from the
     * client, so one call makes three loads. The selected tab is set before the change listener is
     * added; from then on the listener keeps gui.tabIndex following the user's choice, which
     * showClient's Back and refresh() use.
     */
    private fun showMainMenu(currentTab: Int) {
        gui.current = Gui.MAIN
        gui.tabIndex = currentTab

        // The order of the addTab calls below defines the tab indices used by Reload, Back and
        // refresh().
        val tabbedPane = JTabbedPane()

        val systemPanel = createSystemMainMenu()
        tabbedPane.addTab("System", systemPanel)

        val tournamentPanel = createTournamentMainMenu()
        tabbedPane.addTab("Tournaments", tournamentPanel)

        val competitorPanel = createCompetitorMainMenu()
        tabbedPane.addTab("Competitors", competitorPanel)

        val spectatorPanel = createSpectatorMainMenu()
        tabbedPane.addTab("Spectators", spectatorPanel)

        tabbedPane.selectedIndex = currentTab
        tabbedPane.addChangeListener {
            gui.tabIndex = tabbedPane.selectedIndex
        }

        createMainLayout(tabbedPane)
    }

    /**
     * Entry point from GuiListener: runs on the Swing event thread and always opens the System
     * tab.
     */
    override fun showMainMenu() {
        SwingUtilities.invokeLater {
            showMainMenu(0)
        }
    }

    /**
     * Asks for user and password in a modal dialog and returns them on OK, turning the password's
     * char array into a String; fields left blank come back as empty strings.
     */
    override fun getLoginCredentials(): Credentials {
        val panel = JPanel(BorderLayout(5, 5))
        val labels = JPanel(GridLayout(0, 1, 2, 2))
        labels.add(JLabel("User", SwingConstants.RIGHT))
        labels.add(JLabel("Password", SwingConstants.RIGHT))
        panel.add(labels, BorderLayout.WEST)
        val controls = JPanel(GridLayout(0, 1, 2, 2))
        val username = JTextField()
        username.addAncestorListener(RequestFocusListener())
        controls.add(username)
        val password = JPasswordField()
        controls.add(password)
        panel.add(controls, BorderLayout.CENTER)

        // Cancel or close returns the credentials already in use, not what was typed.
        val option = JOptionPane.showConfirmDialog(
            this,
            panel,
            "login",
            JOptionPane.OK_CANCEL_OPTION
        )
        if (option != JOptionPane.OK_OPTION) return appState.credentials
        return Credentials(username.text, String(password.password))
    }

    /**
     * Entry point from GuiListener: on the event thread, it reloads all three lists and redraws
     * whatever view gui.current names. A detail view is reopened with the freshly loaded element
     * of the same uuid, so its data is current. When that uuid is gone, e.g. because the shown
     * tournament was deleted, the matching tab of the main menu opens instead.
     */
    override fun refresh() {
        SwingUtilities.invokeLater {
            refreshTournaments()
            refreshCompetitors()
            refreshSpectators()

            when (gui.current) {
                // The rebuild reloads the lists once more and keeps the tab the user was on.
                Gui.MAIN -> showMainMenu(gui.tabIndex)
                // also returns the found tournament, so the fallback showMainMenu(1) runs only
                // when no tournament has the stored uuid.
                Gui.TOURNAMENT ->
                    tournaments
                        .firstOrNull { tournamentApi ->
                            tournamentApi.uuid == gui.uuid
                        }
                        ?.also { tournamentApi ->
                            showTournament(tournamentApi)
                        }
                        ?: showMainMenu(1)

                // gui.current is passed on so the reopened client view keeps its competitor type.
                Gui.COMPETITOR ->
                    competitors
                        .firstOrNull { competitor -> competitor.uuid == gui.uuid }
                        ?.also { competitor ->
                            showClient(competitor, gui.current)
                        }
                        ?: showMainMenu(2)

                // Same lookup for a spectator; a missing uuid falls back to the Spectators tab.
                Gui.SPECTATOR ->
                    spectators
                        .firstOrNull { spectator -> spectator.uuid == gui.uuid }
                        ?.also { spectator ->
                            showClient(spectator, gui.current)
                        }
                        ?: showMainMenu(3)

                else -> {}
            }
        }
    }
}
