package com.solvirio.robotwars.mechanic.impl

import com.solvirio.robotwars.mechanic.AsyncFactory
import com.solvirio.robotwars.mechanic.bout.Bounds
import com.solvirio.robotwars.mechanic.bout.Bout
import com.solvirio.robotwars.mechanic.impl.api.GameConfigApi
import com.solvirio.robotwars.mechanic.tournament.Competitor
import com.solvirio.robotwars.mechanic.tournament.Tournament
import com.solvirio.robotwars.mechanic.tournament.TournamentChangeListener
import com.solvirio.robotwars.mechanic.tournament.TournamentParameters
import io.ktor.util.KtorExperimentalAPI

@KtorExperimentalAPI
class RobotWars {

    private val tournaments = mutableMapOf<String, Tournament>()

    /**
     * Notifications run before the stores are cleared, so this store's spectators still receive
     * them.
     */
    private fun clearUserStore(userStore: UserStore) {
        val clientConfigStoreClientConfigs = userStore.spectators.map { it.config }
        val competitorStoreClientConfigs = userStore.competitors.map { it.config }

        // A config held by both a spectator and a competitor is notified once, because the set
        // removes the duplicate.
        listOf(clientConfigStoreClientConfigs, competitorStoreClientConfigs)
                .flatten()
                .toSet()
                .forEach { notifyClientConfigChanged(it) }

        // Only competitors are removed from bouts, in every tournament.
        competitorStoreClientConfigs.forEach { killCompetitor(it.uuid) }

        userStore.competitors.clear()
        userStore.spectators.clear()
    }

    private fun killCompetitor(uuid: String) {
        tournaments.values
                .flatMap { it.allBouts }
                .forEach { it.kill(uuid) }
    }

    companion object : TournamentChangeListener {

        override fun notifyTournamentChanged(tournament: Tournament) {
            // distinct() keeps a spectator listed in several stores from being notified twice.
            store.values
                    .flatMap { it.spectators }
                    .distinct()
                    .forEach { it.comm().notify(tournament) }
        }

        override fun notifyBoutChanged(bout: Bout) {
            store.values
                    .flatMap { it.spectators }
                    .distinct()
                    .filter { it.isInterestedIn(bout.uuid.toString()) }
                    .forEach { it.comm().notify(bout) }
        }

        private fun notifyClientConfigChanged(clientConfig: ClientConfig) {
            store.values
                    .flatMap { it.spectators }
                    .distinct()
                    .filter { it.isInterestedIn(clientConfig.uuid) }
                    .forEach { it.comm().notify(clientConfig) }
        }

        /**
         * Yields ordered pairs, so both (a, b) and (b, a) appear and equal elements are never
         * paired; three competitors give six pairs. The sequence is walked again for each element,
         * so it must be re-iterable.
         */
        private fun <X> generatePairs(xs: Sequence<X>): Sequence<Pair<X, X>> {
            return xs
                    .flatMap { x -> xs.map { Pair(x, it) } }
                    .filter { it.first != it.second }
        }

        private fun createTournament(gameConfig: GameConfigApi): Tournament {

            val tournament = Tournament(
                    RxAsyncFactory,
                    gameConfig.matchName,
                    createTournamentParameters(gameConfig),
                    this,
                    { competitors -> pairGenerator(competitors) })

            tournament.observe().subscribe(
                    AsyncFactory.noBackpressureSubscriber<Tournament, Throwable>(
                            { },
                            { notifyTournamentChanged(tournament) },
                            { }))

            return tournament
        }

        internal fun pairGenerator(competitors: Set<Competitor>): Set<List<Competitor>> {
            return generatePairs(competitors.asSequence()).map { listOf(it.first, it.second) }.toSet()
        }

        /**
         * Puts every competitor into one single list; an empty set yields a set holding one empty
         * list.
         */
        internal fun testTripple(competitors: Set<Competitor>): Set<List<Competitor>> {
            return listOf(competitors.toList()).toSet()
        }

        private fun startTournament(tournament: Tournament) {
            tournament.start()
        }

        private fun createTournamentParameters(gameConfig: GameConfigApi): TournamentParameters {
            // The upper end is exclusive: an arena size of 10 gives coordinates 0 to 9, and a size
            // of 0 gives an empty range.
            return TournamentParameters(
                    bounds = Bounds(
                            xRange = 0 until gameConfig.arenaSize,
                            yRange = 0 until gameConfig.arenaSize),
                    energyRefillPerRound = gameConfig.energyRefillPerRound,
                    terrainWaterChance = gameConfig.terrainWaterChance,
                    terrainRockChance = gameConfig.terrainRockChance,
                    effectBurnableChance = gameConfig.effectBurnableChance,
                    effectEnergyChance = gameConfig.effectEnergyChance,
                    effectEnergyMax = gameConfig.effectEnergyMax,
                    robotHealthInitial = gameConfig.robotHealthInitial,
                    robotEnergyInitial = gameConfig.robotEnergyInitial,
                    robotEnergyMax = gameConfig.robotEnergyMax,
                    robotShieldInitial = gameConfig.robotShieldInitial,
                    robotShieldMax = gameConfig.robotShieldMax,
                    seed = gameConfig.randomSeed
            )
        }
    }
}
