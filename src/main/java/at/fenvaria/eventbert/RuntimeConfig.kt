package at.fenvaria.eventbert

/**
 * Keeps track of runtime configurations
 */
object RuntimeConfig {

    /**
     * Held in memory for the process lifetime only; HashMap has no synchronization.
     */
    val contentFragment_externalUrls: HashMap<String, Boolean> = HashMap()

}
