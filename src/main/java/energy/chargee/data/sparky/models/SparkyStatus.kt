package energy.chargee.data.sparky.models

import kotlin.time.Instant

/** [latestMessage] is when the Sparky last reported in, or null if it never did. */
data class SparkyStatus(val latestMessage: Instant?)
