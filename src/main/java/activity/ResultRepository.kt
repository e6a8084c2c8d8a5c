/*
 * Runs the service's translate call on an RxJava io thread and returns at once with a new LiveData
 * that gets the outcome later; postValue lets that background thread hand the value to main-thread
 * observers. Both branches post Result.success, so a failure shows only as state 1 with null text.
 */
package activity

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.cylerex.master.translate.CompleteTextResult
import com.hiservice.connect.HiServiceConnection
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

/**
 * Asks the speech service for translations.
 */
class ResultRepository(private val service: HiServiceConnection) {

    /** Answers state 0 with the translation, or state 1 when the service fails. */
    fun translate(text: String, from: String, to: String): LiveData<Result<CompleteTextResult>> {
        val result = MutableLiveData<Result<CompleteTextResult>>()
        Single.fromCallable { service.translate(text, from, to) }
            .subscribeOn(Schedulers.io())
            .subscribe(
                { result.postValue(Result.success(CompleteTextResult(0, it, to, from))) },
                { result.postValue(Result.success(CompleteTextResult(1, null, to, from))) }
            )
        // The value is still empty here; observers see it only once the io thread posts.
        return result
    }
}
