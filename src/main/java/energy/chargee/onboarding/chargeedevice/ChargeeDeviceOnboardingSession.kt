/*
 * Runs the charger-device onboarding on top of a shared engine. start seeds the context with an
 * optional Wi-Fi configuration and device UUID, then runs the flow. reduce turns each engine event
 * into the step the UI shows. The step callbacks call submit, which sends user input back to the
 * engine, so UI, reducer and engine form one loop.
 */
package energy.chargee.onboarding.chargeedevice

import co.touchlab.skie.configuration.annotations.DefaultArgumentInterop
import energy.chargee.onboarding.core.OnboardingEngine
import energy.chargee.onboarding.core.OnboardingFlow
import energy.chargee.onboarding.core.onboardingCoreErrorCodeSerializersModule
import energy.chargee.onboarding.core.session.OnboardingSession
import energy.chargee.onboarding.core.session.OnboardingSessionBase
import energy.chargee.onboarding.core.session.SubmitResult
import energy.chargee.onboarding.core.state.OnboardingState
import energy.chargee.onboarding.core.state.OnboardingStepStatus
import energy.chargee.utils.wifi.WifiConfiguration
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.plus

@OnboardingSession
class ChargeeDeviceOnboardingSession(
    engine: OnboardingEngine<ChargeeDeviceStepId, ChargeeDeviceOnboardingContext>,
) : OnboardingSessionBase<
        ChargeeDeviceStepId,
    ChargeeDeviceOnboardingContext,
    ChargeeDeviceStep,
    ChargeeDeviceInput,
>(engine) {

    companion object {
        /** Encodes and decodes the session's steps, inputs and error codes. */
        val json = Json {
            serializersModule = chargeeDeviceErrorCodeSerializersModule + onboardingCoreErrorCodeSerializersModule
        }
    }

    /**
     * Lets Swift callers leave out either defaulted argument, as Kotlin callers can.
     */
    @DefaultArgumentInterop.Enabled
    suspend fun start(
        selectedWifiConfiguration: WifiConfiguration? = null,
        deviceUuid: String? = null,
    ) {
        // Both fields are always overwritten, so passing null clears any value already in the
        // context instead of keeping it.
        runFlow { ctx ->
            ctx.copy(deviceUuid = deviceUuid, selectedWifiConfiguration = selectedWifiConfiguration)
        }
    }

    override fun reduce(
        current: OnboardingState<ChargeeDeviceStepId, ChargeeDeviceStep>,
        event: OnboardingFlow.Event<ChargeeDeviceStepId, ChargeeDeviceOnboardingContext>,
    ): OnboardingState<ChargeeDeviceStepId, ChargeeDeviceStep> =
        when (event) {
            is OnboardingFlow.Event.StepStarted -> {
                // Every started step replaces the shown step with Running, which drops the
                // callbacks of the previous input step.
                current.copy(step = ChargeeDeviceStep.Running(event.stepId))
            }

            is OnboardingFlow.Event.StepFailure -> {
                // Authentication failed while provisioning: go back to the Wi-Fi selection with the previous entries
                if (
                    event.stepId == ChargeeDeviceStepId.ProvisionDevice &&
                    event.errorCode is ChargeeDeviceErrorCode.AuthenticationFailure
                ) {
                    // The network list, ssid and password come from the event context, so the user
                    // sees what they last entered. The Failure status sets this apart from the
                    // first prompt.
                    current.copy(
                        step =
                            ChargeeDeviceStep.AwaitingWifiSelection(
                                status = OnboardingStepStatus.Failure,
                                availableWifiNetworks = event.context.availableWifiNetworks,
                                previousSsid = event.context.selectedWifiConfiguration?.ssid,
                                previousPassword = event.context.selectedWifiConfiguration?.password,
                                selectWifi = {
                                    wifi: WifiConfiguration ->
                                    submit(ChargeeDeviceInput.SelectWifi(wifi))
                                },
                                rescan = {
                                    submit(ChargeeDeviceInput.RescanWifi)
                                },
                            ),
                    )
                } else {
                    // Failures the engine will retry go to the base reducer. A Failure step with a
                    // retry button is shown only once willRetry is false.
                    if (event.willRetry) {
                        super.reduce(current, event)
                    } else {
                        // The retry callback sends Retry, which submit turns into a plain engine
                        // resume.
                        current.copy(
                            step =
                                ChargeeDeviceStep.Failure(
                                    id = event.stepId,
                                    error = event.errorCode,
                                    retry = { submit(ChargeeDeviceInput.Retry) },
                                ),
                        )
                    }
                }
            }
            is OnboardingFlow.Event.StepInputRequired -> {
                when (event.stepId) {
                    ChargeeDeviceStepId.ProvisionDevice -> {
                        // The first Wi-Fi prompt gets only the scanned networks. Unlike the
                        // failure branch, it leaves ssid and password unset.
                        current.copy(
                            step =
                                ChargeeDeviceStep.AwaitingWifiSelection(
                                    status = OnboardingStepStatus.WaitingForInput,
                                    availableWifiNetworks = event.context.availableWifiNetworks,
                                    selectWifi = { wifi: WifiConfiguration -> submit(ChargeeDeviceInput.SelectWifi(wifi)) },
                                    rescan = { submit(ChargeeDeviceInput.RescanWifi) },
                                ),
                        )
                    }

                    ChargeeDeviceStepId.CorrectionFactor -> {
                        // No value is collected here: the step only offers a confirm action, and
                        // confirming resumes the engine with the context unchanged.
                        current.copy(
                            step =
                                ChargeeDeviceStep.AwaitingCorrectionFactor(
                                    confirmCorrectionFactor = { submit(ChargeeDeviceInput.ConfirmCorrectionFactor) },
                                ),
                        )
                    }

                    else -> super.reduce(current, event)
                }
            }

            else -> {
                // Any other event type, such as a finished step, is left to the base reducer.
                super.reduce(current, event)
            }
        }

    /**
     * Each input maps to one engine call, passed to a step-keyed helper whose SubmitResult is
     * returned to the caller.
     */
    override fun submit(input: ChargeeDeviceInput): SubmitResult =
        when (input) {
            is ChargeeDeviceInput.SelectWifi -> {
                requirePaused(ChargeeDeviceStepId.ProvisionDevice) {
                    // The chosen network is written into the context as the engine resumes, so
                    // later steps read it from the context.
                    engine.resume { ctx -> ctx.copy(selectedWifiConfiguration = input.wifi) }
                }
            }
            is ChargeeDeviceInput.RescanWifi -> {
                requirePaused(ChargeeDeviceStepId.ProvisionDevice) {
                    // A rescan reverts the engine instead of resuming it and passes no context
                    // change.
                    engine.revert()
                }
            }
            is ChargeeDeviceInput.Retry -> {
                // Retry names no step id, so it applies to whichever step failed last.
                requireFailure {
                    engine.resume()
                }
            }
            is ChargeeDeviceInput.ConfirmCorrectionFactor -> {
                requireWaitingForInput(ChargeeDeviceStepId.CorrectionFactor) {
                    engine.resume()
                }
            }
        }
}
