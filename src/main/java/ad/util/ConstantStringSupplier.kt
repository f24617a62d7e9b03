/*
 * Wraps a fixed string as a () -> String; every invoke() returns the same value.
 */
package ad.util

class ConstantStringSupplier(
        private val value: String
) : () -> String {
    override fun invoke(): String {
        return value
    }
}
