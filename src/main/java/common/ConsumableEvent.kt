package common

/** A value handed out once: later reads of the same event get null. */
class ConsumableEvent<T>(private val content: T) {
    private var handled = false

    fun getContentIfNotHandled(): T? = if (handled) null else content.also { handled = true }
}
