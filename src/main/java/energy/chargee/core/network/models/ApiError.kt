/*
 * The errors a backend call can end with.
 */
package energy.chargee.core.network.models

sealed class ApiError {
    abstract val cause: Throwable?

    sealed class Client : ApiError() {
        /** The resource exists already (HTTP 409). */
        data class Conflict(override val cause: Throwable? = null) : Client()

        /** No such resource (HTTP 404). */
        data class NotFound(override val cause: Throwable? = null) : Client()
    }
}
