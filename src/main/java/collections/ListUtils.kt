/*
 * Copies a list into a new ArrayList, detached from its source.
 */
package collections

object ListUtils {
    fun <T> copyOf(list: List<T>): List<T> = ArrayList(list)
}
