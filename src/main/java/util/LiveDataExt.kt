package util

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import java.time.LocalTime

/** Emits [combine] of the sources' latest values (null until a source has one) on every change. */
fun <A, B, R> combine2(a: LiveData<A>, b: LiveData<B>, combine: (A?, B?) -> R): LiveData<R> =
    combineSources(a, b) { combine(a.value, b.value) }

fun <A, B, C, R> combine3(
    a: LiveData<A>,
    b: LiveData<B>,
    c: LiveData<C>,
    combine: (A?, B?, C?) -> R
): LiveData<R> = combineSources(a, b, c) { combine(a.value, b.value, c.value) }

fun <A, B, C, D, R> combine4(
    a: LiveData<A>,
    b: LiveData<B>,
    c: LiveData<C>,
    d: LiveData<D>,
    combine: (A?, B?, C?, D?) -> R
): LiveData<R> = combineSources(a, b, c, d) { combine(a.value, b.value, c.value, d.value) }

/** Five sources combined like [combine2]. */
fun <A, B, C, D, E, R> combine(
    a: LiveData<A>, b: LiveData<B>, c: LiveData<C>, d: LiveData<D>, e: LiveData<E>,
    f: (A?, B?, C?, D?, E?) -> R
): LiveData<R> = combineSources(a, b, c, d, e) { f(a.value, b.value, c.value, d.value, e.value) }

private fun <R> combineSources(vararg sources: LiveData<*>, value: () -> R): LiveData<R> =
    MediatorLiveData<R>().apply {
        sources.forEach { source -> addSource(source) { this.value = value() } }
    }

/** Emits a value once no newer one has come for [ms] milliseconds. */
fun <T> LiveData<T>.debounce(ms: Long): LiveData<T> {
    val result = MediatorLiveData<T>()
    val handler = Handler(Looper.getMainLooper())
    result.addSource(this) { value ->
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({ result.value = value }, ms)
    }
    return result
}

/** Minutes since midnight: LocalTime.MIN is 0, LocalTime.MAX is 1439. */
fun LocalTime.toTimeOfDay(): Long = hour * 60L + minute
