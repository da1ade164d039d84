/*
 * Lists the three outcomes of provisionDevice, keeping authentication failures apart from all
 * other failures.
 */
package energy.chargee.onboarding.chargeedevice.provisioning

/**
 * Outcome of provisioning a device with Wi-Fi credentials.
 */
enum class ProvisioningResult {
    Success,
    AuthenticationFailure,
    UnknownFailure
}
