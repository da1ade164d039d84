/*
 * Holds fixed timing and retry limits for device onboarding in a singleton object.
 */
package energy.chargee.onboarding.chargeedevice

import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

object ChargeeDeviceOnboardingConfig {
    val stepTimeout = 1.minutes
    /**
     * This is a plain Int count, unlike the other values here, which are kotlin.time Durations.
     */
    val provisioningMaxAttempts = 3

    /** How often to poll during data validation. */
    val validateDataPollInterval = 1.seconds

    /** Total timeout for the data validation step. */
    val validateDataTimeout = 5.minutes
}
