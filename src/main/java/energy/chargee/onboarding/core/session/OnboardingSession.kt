/*
 * Marks a class that the UI drives as an onboarding session.
 */
package energy.chargee.onboarding.core.session

@Target(AnnotationTarget.CLASS)
annotation class OnboardingSession

/** Whether a submitted input fitted the paused step and was passed on to the engine. */
enum class SubmitResult { Accepted, Refused }
