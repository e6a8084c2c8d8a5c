package com.cylerex.master.ui.main

/**
 * The sides of the face-to-face screen and the states of a recognition.
 */
class CommunicationActivity {
    /**
     * SOURCE and TARGET are the two speakers' sides of the screen.
     */
    enum class Side { SOURCE, TARGET }

    enum class SpeechStatus { EMPTY, LISTENER, COMPLATE }
}
