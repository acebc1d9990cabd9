/*
 * Suspends until the lifecycle dispatches onStart to a one-shot observer; this resumes at once if
 * the lifecycle is already started, because addObserver replays events up to the current state.
 */
package app.lifecycle

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Suspende ate o [Lifecycle] chamar `onStart` no observer registrado.
 * O observer e removido ao sair, com ou sem erro.
 */
public suspend inline fun Lifecycle.awaitStarted() {
  var registeredObserver: DefaultLifecycleObserver? = null
  try {
    suspendCancellableCoroutine<Unit> { cont ->
      val observer = object : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) {
          cont.resume(Unit)
        }
      }
      registeredObserver = observer
      addObserver(observer)
    }
  } finally {
    // Runs after resume or cancellation, so the observer never stays registered past the wait.
    registeredObserver?.let { removeObserver(it) }
  }
}
