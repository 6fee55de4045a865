/*
 * Wraps a ClientConfig's uuid, name and url in a plain data class, without changing any of the
 * three values.
 */
package com.solvirio.robotwars.mechanic.impl.api

import com.solvirio.robotwars.mechanic.impl.ClientConfig

data class ClientConfigApi (
   val uuid : String,
   val name : String,
   val url : String
) {
   companion object {
      fun fromClientConfig(clientConfig : ClientConfig) : ClientConfigApi {
         // Arguments follow the constructor order uuid, name, url.
         return ClientConfigApi(clientConfig.uuid, clientConfig.name, clientConfig.url)
      }
   }
}
