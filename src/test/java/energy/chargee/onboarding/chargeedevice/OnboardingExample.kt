/*
 * The library at work: a Flint charger onboarded as an app would do it, with Robolectric as the
 * Android host. Run it with `mvn test -Dtest=OnboardingExample`; the plain test run leaves it out.
 */
package energy.chargee.onboarding.chargeedevice

import energy.chargee.backend.InMemoryBackend
import energy.chargee.data.chargeedevice.enums.ChargeeDeviceType
import energy.chargee.utils.wifi.WifiConfiguration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OnboardingExample {
    @Test
    fun onboardAFlint() = runBlocking {
        // The host: the user granted the permissions, one Flint charger is nearby, two networks
        // are in range and the phone knows the password of one.
        ChargerHost.grantPermissions()
        ChargerHost.chargersNearby("FLI_1001")
        ChargerHost.wifiInRange(mapOf("Garage" to -75, "Home" to -40), saved = mapOf("Home" to "secret"))
        // The backend, with the correction factor switched on for the address.
        val backend = InMemoryBackend(featureFlags = mapOf(ChargerHost.ADDRESS to listOf("correction_factor")))
        val session = ChargerHost.session(backend, ChargeeDeviceType.Flint)

        // The UI: print each step it is shown and answer the prompts through the step's callbacks.
        val ui = launch(Dispatchers.Unconfined) {
            session.state.collect { state ->
                val step = state.step ?: return@collect
                val shown = ChargeeDeviceOnboardingSession.json.encodeToString(ChargeeDeviceStep.serializer(), step)
                println("UI shows: $shown" + if (state.finished) " (finished)" else "")
                when (step) {
                    is ChargeeDeviceStep.AwaitingCorrectionFactor -> step.confirmCorrectionFactor()
                    is ChargeeDeviceStep.AwaitingWifiSelection ->
                        step.selectWifi(WifiConfiguration(step.availableWifiNetworks.first().ssid, "secret"))
                    else -> Unit
                }
            }
        }
        session.start()
        ui.cancel()
        println("Backend record: ${backend.devices}")
    }
}
