package com.solvirio.robotwars.mechanic.impl.client

import com.google.gson.reflect.TypeToken

/**
 * Gson reads the type argument from this subclass's generic superclass.
 */
internal class FromJsonType<T> : TypeToken<T>()
