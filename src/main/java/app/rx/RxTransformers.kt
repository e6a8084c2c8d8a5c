/*
 * Moves Flowable subscription and unsubscription onto the IO scheduler while delivering items on
 * the Android main thread, offered both as a plain function and as a reusable FlowableTransformer
 * for compose.
 */
package app.rx

import io.reactivex.Flowable
import io.reactivex.FlowableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.reactivestreams.Publisher

object RxTransformers{

    fun <T> applySchedulers(upstream: Flowable<T>): Publisher<T> {
        return upstream.subscribeOn(
            Schedulers.io()
        )
            .observeOn(
                AndroidSchedulers.mainThread()
            )
            .unsubscribeOn(
                Schedulers.io()
            )
    }

    fun <T> transformer() = FlowableTransformer<T, T> {
        applySchedulers(it) }

}
