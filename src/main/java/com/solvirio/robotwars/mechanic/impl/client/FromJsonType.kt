package com.solvirio.robotwars.mechanic.impl.client

import com.google.gson.reflect.TypeToken

/**
 * Used as an anonymous subclass, object : FromJsonType<List<TournamentApi>>() {}; Gson reads the
 * type argument from that subclass's generic superclass.
 */
internal abstract class FromJsonType<T> : TypeToken<T>()
