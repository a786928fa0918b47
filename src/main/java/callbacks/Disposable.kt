/*
 * A callback that reports either a result or an error message with details.
 */
package callbacks

interface Disposable {
    fun success(result: Any?)
    fun error(message: String, details: Any?)
}
