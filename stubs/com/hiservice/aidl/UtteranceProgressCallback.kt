// Stand-in for the speech service's client library (not served by any registry): the progress
// callback that the service calls for each utterance it speaks.
package com.hiservice.aidl

interface UtteranceProgressCallback {
    fun onStart(utteranceId: String?)

    fun onDone(utteranceId: String?)

    fun onError(utteranceId: String?)

    /** What the service's clients extend. */
    abstract class Stub : UtteranceProgressCallback
}
