/*
 * Implements AsyncFactory with RxJava and exposes the results as java.util.concurrent.Flow types
 * through FlowAdapters: later runs a supplier on the common ForkJoin pool, just emits one value,
 * and subject returns a hot PublishProcessor.
 */
package com.solvirio.robotwars.mechanic.impl

import com.solvirio.robotwars.mechanic.AsyncFactory
import io.reactivex.BackpressureStrategy
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.processors.PublishProcessor
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Flow
import org.reactivestreams.FlowAdapters

object RxAsyncFactory: AsyncFactory {

    override fun <A: Any> later(supplier: () -> A): Flow.Publisher<A> {
        // cached so the supplier runs once and every subscriber gets the same result
        val observable = Observable.create<A> { emitter ->
            CompletableFuture.supplyAsync(supplier)
                .whenComplete { value, throwable ->
                    if (throwable != null) {
                        // A supplier exception reaches subscribers wrapped in a
                        // CompletionException.
                        emitter.onError(throwable)
                    } else {
                        emitter.onNext(value)
                        emitter.onComplete()
                    }
                }
        }.cache().toFlowable(BackpressureStrategy.LATEST)
        // With a single emission, LATEST simply holds the value until a subscriber requests it.
        return FlowAdapters.toFlowPublisher(observable)
    }

    override fun <E : Any> just(element: E): Flow.Publisher<E> = FlowAdapters.toFlowPublisher(Single.just(element).toFlowable())

    /**
     * A PublishProcessor sends only items emitted after subscribing and signals
     * MissingBackpressureException to a subscriber that hasn't requested enough.
     */
    override fun <E : Any> subject(): Flow.Processor<E, E> = FlowAdapters.toFlowProcessor(PublishProcessor.create<E>())
}
