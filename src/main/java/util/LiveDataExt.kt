package util

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData

/** The latest values of [a] and [b] (null until a source has a value) combined, again on every change. */
fun <A, B, R> combine2(a: LiveData<A>, b: LiveData<B>, f: (A?, B?) -> R): LiveData<R> =
    MediatorLiveData<R>().apply {
        addSource(a) { value = f(a.value, b.value) }
        addSource(b) { value = f(a.value, b.value) }
    }

/** Five sources combined like [combine2]. */
fun <A, B, C, D, E, R> combine(
    a: LiveData<A>, b: LiveData<B>, c: LiveData<C>, d: LiveData<D>, e: LiveData<E>,
    f: (A?, B?, C?, D?, E?) -> R
): LiveData<R> = MediatorLiveData<R>().apply {
    val update = { value = f(a.value, b.value, c.value, d.value, e.value) }
    addSource(a) { update() }
    addSource(b) { update() }
    addSource(c) { update() }
    addSource(d) { update() }
    addSource(e) { update() }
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
