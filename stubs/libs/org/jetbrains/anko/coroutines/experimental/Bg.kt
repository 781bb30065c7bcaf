// Stand-in for Anko's coroutines module (org.jetbrains.anko.coroutines.experimental, not served here).
// Kotlin, not Java: Kotlin code can import a top-level `bg`/`POOL` only from a Kotlin file facade,
// and a Java source class is never read as one.
package org.jetbrains.anko.coroutines.experimental

import kotlinx.coroutines.experimental.Deferred
import kotlinx.coroutines.experimental.GlobalScope
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.newFixedThreadPoolContext

val POOL = newFixedThreadPoolContext(2 * Runtime.getRuntime().availableProcessors(), "bg")

fun <T> bg(block: () -> T): Deferred<T> = GlobalScope.async(POOL) { block() }
