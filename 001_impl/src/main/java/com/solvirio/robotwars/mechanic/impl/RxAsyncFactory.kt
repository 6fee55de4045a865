package com.solvirio.robotwars.mechanic.impl

import com.solvirio.robotwars.mechanic.AsyncFactory

import io.reactivex.BackpressureStrategy
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.processors.PublishProcessor

import java.util.concurrent.CompletableFuture
import java.util.concurrent.Flow

import org.reactivestreams.FlowAdapters

internal object RxAsyncFactory : AsyncFactory {
    override fun <A> later(supplier: () -> A): Flow.Publisher<A> {
        // cache() runs the supplier at most once, on first subscription, and replays that result
        // to every later subscriber.
        val flowable = Observable.create<A> { emitter ->
            CompletableFuture.supplyAsync(supplier)
                .whenComplete { someA, throwable ->
                    if (throwable == null) {
                        // One value then completion; a failed supplier yields only the error.
                        emitter.onNext(someA)
                        emitter.onComplete()
                    } else {
                        emitter.onError(throwable)
                    }
                }
        }.cache().toFlowable(BackpressureStrategy.LATEST)

        return FlowAdapters.toFlowPublisher(flowable)
    }

    override fun <E> just(element: E): Flow.Publisher<E> {
        return FlowAdapters.toFlowPublisher(
            Single.just(element).toFlowable())
    }

    /**
     * Subscribers get only elements emitted after they subscribe; nothing is replayed.
     */
    override fun <E> subject(): Flow.Processor<E, E> {
        return FlowAdapters.toFlowProcessor(PublishProcessor.create<E>())
    }
}
