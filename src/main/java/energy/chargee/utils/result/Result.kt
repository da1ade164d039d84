/*
 * The outcome of a call that can fail with a typed error: a value, or an error.
 */
package energy.chargee.utils.result

sealed interface Result<out T, out E> {
    data class Success<out T>(val value: T) : Result<T, Nothing>

    data class Failure<out E>(val error: E) : Result<Nothing, E>
}

/** The value of a success, or null on a failure. */
fun <T, E> Result<T, E>.get(): T? = (this as? Result.Success)?.value
