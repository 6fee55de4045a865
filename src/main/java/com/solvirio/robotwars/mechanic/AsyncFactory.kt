package com.solvirio.robotwars.mechanic

import java.util.concurrent.Flow

/**
 * Creates the publishers through which the game mechanic works off the calling thread.
 */
interface AsyncFactory {
    fun <A : Any> later(supplier: () -> A): Flow.Publisher<A>
    fun <E : Any> just(element: E): Flow.Publisher<E>
    fun <E : Any> subject(): Flow.Processor<E, E>

    companion object {
        /**
         * Requests every element at once, so the publisher never has to wait for demand.
         */
        fun <T, E : Throwable> noBackpressureSubscriber(
            onNext: (T) -> Unit,
            onComplete: () -> Unit,
            onError: (E) -> Unit
        ): Flow.Subscriber<T> = object : Flow.Subscriber<T> {
            override fun onSubscribe(subscription: Flow.Subscription) = subscription.request(Long.MAX_VALUE)
            override fun onNext(item: T) = onNext(item)
            override fun onComplete() = onComplete()
            @Suppress("UNCHECKED_CAST")
            override fun onError(throwable: Throwable) = onError(throwable as E)
        }
    }
}
