/*
 * One test per job of the module, each through a session that the DI modules build, joined as the
 * example joins it, with the UI's steps recorded as the UI is shown them. Virtual time stands in
 * for the long waits.
 */
package energy.chargee.onboarding.chargeedevice

import android.location.LocationManager
import energy.chargee.backend.InMemoryBackend
import energy.chargee.data.chargeedevice.enums.ChargeeDeviceStatus
import energy.chargee.data.chargeedevice.enums.ChargeeDeviceType
import energy.chargee.data.smartmeter.models.SmartMeter
import energy.chargee.onboarding.chargeedevice.ChargeeDeviceErrorCode.AlreadyRegistered
import energy.chargee.onboarding.chargeedevice.ChargeeDeviceErrorCode.AuthenticationFailure
import energy.chargee.onboarding.chargeedevice.ChargeeDeviceStepId.CorrectionFactor
import energy.chargee.onboarding.chargeedevice.ChargeeDeviceStepId.FindDevice
import energy.chargee.onboarding.chargeedevice.ChargeeDeviceStepId.FindWifiNetworks
import energy.chargee.onboarding.chargeedevice.ChargeeDeviceStepId.ProvisionDevice
import energy.chargee.onboarding.chargeedevice.ChargeeDeviceStepId.RegisterDevice
import energy.chargee.onboarding.chargeedevice.ChargeeDeviceStepId.VerifyDevice
import energy.chargee.onboarding.core.OnboardingCoreErrorCode
import energy.chargee.onboarding.core.OnboardingErrorCode
import energy.chargee.onboarding.core.session.SubmitResult
import energy.chargee.onboarding.core.state.OnboardingStepStatus
import energy.chargee.utils.wifi.WifiConfiguration
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.PolymorphicSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.elementNames
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.time.Duration.Companion.minutes

/**
 * Each test sets up its host through ChargerHost and the shadows Robolectric gives to permissions,
 * the Bluetooth adapter and the location service, then drives a session through its steps'
 * callbacks or through submit. JUnit makes a new instance for each test method, so these fields
 * start empty for every test.
 */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class ChargeeDeviceOnboardingSessionTest {
    /**
     * Step labels as Class(id), in the order shown, with a label dropped when it equals the one
     * before; a step that comes back after another, as Running(ProvisionDevice) after the Wi-Fi
     * prompt, is recorded again.
     */
    private val seen = mutableListOf<String>()
    /**
     * The runs that start launched, kept so sessionTest can cancel those still paused when the
     * body ends.
     */
    private val runs = mutableListOf<Job>()
    /**
     * The session of the latest start; step, wifiPrompt and failure read its state.
     */
    private lateinit var session: ChargeeDeviceOnboardingSession
    /**
     * The network that wellSetHost saves, with the same password, so a prompt answered with it
     * connects.
     */
    private val home = WifiConfiguration("Home", "secret")

    /** A host where all is well: permissions granted, a charger nearby, Wi-Fi in range. */
    private fun wellSetHost(charger: String = "FLI_1001") {
        ChargerHost.grantPermissions()
        ChargerHost.chargersNearby(charger)
        // SSID to signal strength: Home at -40 is stronger than Garage at -75, and only Home is
        // saved.
        ChargerHost.wifiInRange(mapOf("Garage" to -75, "Home" to -40), saved = mapOf("Home" to "secret"))
    }

    /**
     * Starts a session and runs it until it waits, recording each step the UI is shown; [ui] sees
     * each step as it is shown, as a UI that answers at once.
     */
    private fun TestScope.start(
        backend: InMemoryBackend = InMemoryBackend(),
        type: ChargeeDeviceType = ChargeeDeviceType.Flint,
        wifi: WifiConfiguration? = null,
        deviceUuid: String? = null,
        ui: (ChargeeDeviceStep) -> Unit = {},
    ) {
        session = ChargerHost.session(backend, type)
        // The unconfined dispatcher runs this collector as soon as each new state is set, so ui
        // answers while the engine still waits at that step; backgroundScope cancels the collector
        // when the test ends.
        backgroundScope.launch(UnconfinedTestDispatcher(testScheduler)) {
            session.state.collect { state ->
                val label = state.step?.let { "${it::class.simpleName}(${it.id})" }
                // Only a change of label is recorded, so states of one step that differ in other
                // fields, such as its status, add nothing.
                if (label != null && label != seen.lastOrNull()) seen += label
                // ui gets every state that has a step, not just new labels, so it may see the same
                // step more than once.
                state.step?.let(ui)
            }
        }
        // Launched on the test scheduler, which runs it only when time is advanced; the job is
        // kept for cancelling at the end.
        runs += launch { session.start(wifi, deviceUuid) }
        // Runs the session, skipping every virtual delay, until it finishes or pauses, where it
        // suspends on the engine's command channel and nothing is left to run.
        advanceUntilIdle()
    }

    /** A test whose sessions may still wait for the user when it ends. */
    private fun sessionTest(body: suspend TestScope.() -> Unit) = runTest {
        body()
        // runTest waits for the coroutines launched in its scope, and a paused run never ends by
        // itself, so each is cancelled once the body's asserts are done.
        runs.forEach { it.cancel() }
    }

    /**
     * Hands the user's answer to the session, then lets the resumed run go on to its next pause or
     * its end.
     */
    private fun TestScope.answer(action: () -> Unit) {
        action()
        advanceUntilIdle()
    }

    /**
     * Read afresh on each use, so after answer it gives the step the run stopped at.
     */
    private val step get() = session.state.value.step
    /**
     * These casts double as asserts: a test fails with ClassCastException when another kind of
     * step is shown.
     */
    private val wifiPrompt get() = step as ChargeeDeviceStep.AwaitingWifiSelection
    private val failure get() = step as ChargeeDeviceStep.Failure

    /**
     * Checks that the run stopped on a failure of step id with that error code; fails at the cast
     * when the step shown is no Failure.
     */
    private fun assertFailure(id: ChargeeDeviceStepId, error: OnboardingErrorCode) {
        assertEquals(id, failure.id)
        assertEquals(error, failure.error)
    }

    /**
     * With ui answering the Wi-Fi prompt as soon as it shows, one start runs the whole flow; the
     * Flint advertised as FLI_1001 ends registered under serial 1001 and online.
     */
    @Test
    fun `a Flint onboards end to end`() = sessionTest {
        wellSetHost()
        val backend = InMemoryBackend()
        // The answer comes from inside the collector while the prompt is shown, and the engine
        // sets its pause before the event that shows it, so the answer is accepted.
        start(backend, ui = { (it as? ChargeeDeviceStep.AwaitingWifiSelection)?.selectWifi(home) })

        assertTrue(session.state.value.finished)
        assertEquals(
            listOf(
                "Running(FindDevice)", "Running(RegisterDevice)", "Running(CorrectionFactor)",
                "Running(FindWifiNetworks)", "Running(ProvisionDevice)", "AwaitingWifiSelection(ProvisionDevice)",
                "Running(ProvisionDevice)", "Running(VerifyDevice)",
            ),
            seen,
        )
        val record = backend.devices.single()
        assertEquals("1001" to ChargeeDeviceStatus.Online, record.serial to record.status)
    }

    /**
     * A Sparky advertised as CHA_2002 needs a meter with a known connection type at the address
     * before it is verified; its record then has type Sparky, serial 2002 and a latest message.
     */
    @Test
    fun `a Sparky onboards end to end once its meter and a newer message are there`() = sessionTest {
        wellSetHost(charger = "CHA_2002")
        val backend = InMemoryBackend(smartMeters = mapOf(ChargerHost.ADDRESS to listOf(SmartMeter("P1"))))
        // No ui here: the run stops at the Wi-Fi prompt, and the answer below resumes it.
        start(backend, ChargeeDeviceType.Sparky)
        answer { wifiPrompt.selectWifi(home) }

        assertTrue(session.state.value.finished)
        val record = backend.devices.single()
        assertEquals(ChargeeDeviceType.Sparky to "2002", record.deviceType to record.serial)
        assertTrue(record.latestMessage != null)
    }

    /**
     * With its meter's connection type null, VerifyDevice never succeeds and runs into its
     * timeout, which virtual time reaches at once; the failure carries the core's StepTimeout, not
     * a module code.
     */
    @Test
    fun `a Sparky whose meter has no known connection type is not verified`() = sessionTest {
        wellSetHost(charger = "CHA_2002")
        start(InMemoryBackend(smartMeters = mapOf(ChargerHost.ADDRESS to listOf(SmartMeter(null)))), ChargeeDeviceType.Sparky)
        answer { wifiPrompt.selectWifi(home) }

        assertFailure(VerifyDevice, OnboardingCoreErrorCode.StepTimeout)
    }

    /**
     * The four problems show one at a time in a fixed order, Bluetooth off, location off,
     * Bluetooth permission, location permission, each while all later ones still hold; each retry
     * runs FindDevice again and it reports the next problem left.
     */
    @Test
    fun `each Bluetooth and permission problem fails FindDevice with its own code until the user fixes it`() = sessionTest {
        wellSetHost()
        val app = RuntimeEnvironment.getApplication()
        // All four problems are set before the run starts.
        shadowOf(app).denyPermissions(*ChargerHost.bluetoothPermissions, *ChargerHost.locationPermissions)
        shadowOf(ChargerHost.bluetoothAdapter).setEnabled(false)
        val location = shadowOf(app.getSystemService(LocationManager::class.java))
        location.setLocationEnabled(false)
        start()

        assertFailure(FindDevice, ChargeeDeviceErrorCode.BluetoothNotAvailable)
        shadowOf(ChargerHost.bluetoothAdapter).setEnabled(true)
        // retry resumes a failure pause, so FindDevice runs again with its attempts counted from
        // 1.
        answer { failure.retry() }
        assertFailure(FindDevice, ChargeeDeviceErrorCode.LocationNotAvailable)
        location.setLocationEnabled(true)
        answer { failure.retry() }
        assertFailure(FindDevice, ChargeeDeviceErrorCode.BluetoothPermissionDenied)
        ChargerHost.grantPermissions(*ChargerHost.bluetoothPermissions)
        answer { failure.retry() }
        assertFailure(FindDevice, ChargeeDeviceErrorCode.LocationPermissionDenied)
        ChargerHost.grantPermissions(*ChargerHost.locationPermissions)
        answer { failure.retry() }
        // With all four fixed the flow goes on to the Wi-Fi prompt, which belongs to
        // ProvisionDevice.
        assertEquals(ProvisionDevice, wifiPrompt.id)
    }

    @Test
    fun `no charger in range and no Wi-Fi seen by the charger each fail their step`() = sessionTest {
        wellSetHost()
        // Called with no name, it leaves no charger to find.
        ChargerHost.chargersNearby()
        start()
        assertFailure(FindDevice, ChargeeDeviceErrorCode.NoDeviceFound)

        ChargerHost.chargersNearby("FLI_1001")
        // FindDevice now passes, and the run gets through to FindWifiNetworks, which fails because
        // the charger sees no network.
        ChargerHost.wifiInRange(emptyMap())
        answer { failure.retry() }
        assertFailure(FindWifiNetworks, ChargeeDeviceErrorCode.NoWifiNetworksFound)
    }

    /**
     * Serial 1001 registered beforehand makes RegisterDevice fail with AlreadyRegistered. A second
     * session given the Wi-Fi and that device's UUID runs only FindDevice, CorrectionFactor,
     * ProvisionDevice and VerifyDevice, shows no prompt, and finishes.
     */
    @Test
    fun `a registered serial is refused, and a known device or Wi-Fi skips its step`() = sessionTest {
        wellSetHost()
        val backend = InMemoryBackend()
        val known = runBlocking { backend.createChargeeDevice(ChargerHost.ADDRESS, ChargeeDeviceType.Flint, "1001") }
        start(backend)
        assertFailure(RegisterDevice, AlreadyRegistered)

        // Only the second session's labels are checked; the first stays paused until sessionTest
        // cancels it.
        seen.clear()
        val uuid = (known as energy.chargee.utils.result.Result.Success).value.uuid
        start(backend, wifi = home, deviceUuid = uuid)
        assertTrue(session.state.value.finished)
        assertEquals(
            listOf(FindDevice, CorrectionFactor, ProvisionDevice, VerifyDevice).map { "Running($it)" },
            seen,
        )
    }

    /**
     * The correction_factor flag at the host's address makes CorrectionFactor wait for the user;
     * confirming goes on to the Wi-Fi prompt.
     */
    @Test
    fun `the correction factor flag asks for confirmation, and confirming goes on`() = sessionTest {
        wellSetHost()
        start(InMemoryBackend(featureFlags = mapOf(ChargerHost.ADDRESS to listOf("correction_factor"))))
        assertTrue(step is ChargeeDeviceStep.AwaitingCorrectionFactor)

        answer { (step as ChargeeDeviceStep.AwaitingCorrectionFactor).confirmCorrectionFactor() }
        assertEquals(ProvisionDevice, wifiPrompt.id)
    }

    @Test
    fun `Wi-Fi prompt, wrong password, rescan, and provisioning retried with backoff`() = sessionTest {
        wellSetHost()
        start()
        // Networks are listed strongest first: Home at -40 before Garage at -75.
        assertEquals(listOf("Home", "Garage"), wifiPrompt.availableWifiNetworks.map { it.ssid })

        answer { wifiPrompt.selectWifi(WifiConfiguration("Home", "wrong")) }
        // A wrong password keeps the Wi-Fi prompt up with status Failure and the SSID and password
        // tried, rather than showing a Failure step.
        assertEquals(OnboardingStepStatus.Failure, wifiPrompt.status)
        assertEquals("Home" to "wrong", wifiPrompt.previousSsid to wifiPrompt.previousPassword)

        // The charger takes one BLE link at a time: the rescan connects only if provisioning let go.
        ChargerHost.wifiInRange(mapOf("Garage" to -75, "Office" to -50, "Home" to -40))
        answer { wifiPrompt.rescan() }
        assertEquals(OnboardingStepStatus.WaitingForInput, wifiPrompt.status)
        // Signals of -40, -50 and -75 give Home, Office, Garage.
        assertEquals(listOf("Home", "Office", "Garage"), wifiPrompt.availableWifiNetworks.map { it.ssid })

        // Out of range: three attempts, waiting 1 s and then 2 s, then the failure shows.
        val before = currentTime
        // delayAfter gives 1 s after attempt 1, 2 s after attempt 2 and null after attempt 3, so
        // the run pauses on the failure with 3,000 ms gone, provided each attempt itself takes no
        // virtual time.
        answer { wifiPrompt.selectWifi(WifiConfiguration("Elsewhere", "x")) }
        assertFailure(ProvisionDevice, ChargeeDeviceErrorCode.ProvisioningFailure)
        assertEquals(3_000, currentTime - before)
        // A retry counts its attempts anew.
        answer { failure.retry() }
        // The retry starts again at attempt 1, so the same 1 s and 2 s waits add 3,000 ms, 6,000
        // ms since before.
        assertEquals(6_000, currentTime - before)
    }

    /**
     * Needs no session: it uses only the session's Json.
     */
    @Test
    fun `steps, inputs and error codes encode to JSON and back`() {
        val json = ChargeeDeviceOnboardingSession.json
        val steps = listOf(
            ChargeeDeviceStep.Running(FindDevice),
            ChargeeDeviceStep.Failure(ProvisionDevice, error = AuthenticationFailure),
            ChargeeDeviceStep.Failure(VerifyDevice, error = OnboardingCoreErrorCode.StepTimeout),
            ChargeeDeviceStep.AwaitingWifiSelection(
                status = OnboardingStepStatus.Failure,
                availableWifiNetworks = listOf(energy.chargee.onboarding.chargeedevice.wifi.WifiNetwork("Home", -40, true)),
                previousSsid = "Home",
                previousPassword = "wrong",
            ),
            ChargeeDeviceStep.AwaitingCorrectionFactor(),
        )
        // The callbacks are left out, so the steps compare as what they encode to.
        val stepsSerializer = ListSerializer(ChargeeDeviceStep.serializer())
        val encoded = json.encodeToString(stepsSerializer, steps)
        // Steps are compared through their encoding: encoding, decoding and encoding again must
        // give the same string.
        assertEquals(encoded, json.encodeToString(stepsSerializer, json.decodeFromString(stepsSerializer, encoded)))

        val inputs = listOf(
            ChargeeDeviceInput.Retry, ChargeeDeviceInput.SelectWifi(home),
            ChargeeDeviceInput.RescanWifi, ChargeeDeviceInput.ConfirmCorrectionFactor,
        )
        val inputsSerializer = ListSerializer(ChargeeDeviceInput.serializer())
        // Inputs hold no callbacks, so they compare as values after a round trip.
        assertEquals(inputs, json.decodeFromString(inputsSerializer, json.encodeToString(inputsSerializer, inputs)))

        // Every error code, held as the base type, goes through the module's registration.
        val base = PolymorphicSerializer(OnboardingErrorCode::class)
        // In a sealed class's serializer, element 1 is value, whose element names are the serial
        // names of all its subclasses: here, ten error codes.
        val names = ChargeeDeviceErrorCode.serializer().descriptor.getElementDescriptor(1).elementNames.toList()
        assertEquals(10, names.size)
        for (name in names) {
            // Each code is decoded from its type field alone, so none may need another field, and
            // decoding as the base type has to go through the polymorphic registration in the
            // session's Json.
            val code = json.decodeFromString(base, """{"type":"$name"}""")
            // The serial names equal the fully qualified class names, as kotlinx.serialization
            // names a class when none is given.
            assertEquals(name, code::class.qualifiedName)
            assertEquals(code, json.decodeFromString(base, json.encodeToString(base, code)))
        }
    }

    @Test
    fun `a submit that does not fit the paused step is refused`() = sessionTest {
        wellSetHost()
        session = ChargerHost.session(InMemoryBackend(), ChargeeDeviceType.Flint)
        // This session is never started, so the engine has no pause and any input is refused.
        assertEquals(SubmitResult.Refused, session.submit(ChargeeDeviceInput.Retry))

        start(InMemoryBackend(featureFlags = mapOf(ChargerHost.ADDRESS to listOf("correction_factor"))))
        // Paused for input at CorrectionFactor: the Wi-Fi inputs fit only ProvisionDevice, and
        // Retry needs a failure pause.
        assertEquals(SubmitResult.Refused, session.submit(ChargeeDeviceInput.SelectWifi(home)))
        assertEquals(SubmitResult.Refused, session.submit(ChargeeDeviceInput.RescanWifi))
        assertEquals(SubmitResult.Refused, session.submit(ChargeeDeviceInput.Retry))
        // Accepting clears the engine's pause at once, before the run has gone on.
        assertEquals(SubmitResult.Accepted, session.submit(ChargeeDeviceInput.ConfirmCorrectionFactor))
        advanceUntilIdle()
        // Once the run reaches the Wi-Fi prompt, confirming no longer fits and selecting a network
        // does.
        assertEquals(SubmitResult.Refused, session.submit(ChargeeDeviceInput.ConfirmCorrectionFactor))
        assertEquals(SubmitResult.Accepted, session.submit(ChargeeDeviceInput.SelectWifi(home)))
    }

    @Test
    fun `a step that outlasts its timeout fails`() = sessionTest {
        wellSetHost()
        // With the Wi-Fi known the flow goes to VerifyDevice, which cannot succeed for a UUID the
        // backend does not hold and so runs into its timeout.
        start(wifi = home, deviceUuid = "unknown-to-the-backend")

        assertFailure(VerifyDevice, OnboardingCoreErrorCode.StepTimeout)
        // Exactly 5 minutes means the earlier steps took no virtual time and the timeout failure
        // was not retried, as another attempt would run into the timeout again.
        assertEquals(5.minutes.inWholeMilliseconds, currentTime)
    }
}
