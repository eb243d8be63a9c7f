// Stand-in for Flutter's MethodCall (no registry here serves Flutter's embedding): a method name and
// its arguments, a map when the Dart side sends one.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
    /**
     * Non-map arguments give null, while Flutter throws ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
