/*
 * Handles the dialog's messages on the given looper. A String message jumps the list to the header
 * with that title. Any other message turns on scroll letter tracking.
 */
package face

import android.os.Handler
import android.os.Looper
import android.os.Message

class SearchHandler( private val dialog: FaceLanguageDialog,looper: Looper): Handler(looper) {
    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        val obj = msg.obj
        if (obj is String){

            // This marker string, compared ignoring case, scrolls to the top instead of searching
            // headers.
            if (obj.equals("\u2661",true)){
                dialog.scrollToPosition(0)
            }else{
                var index = 0
                val itemCount = dialog.adapter.itemCount
                // Scans the visible rows for a HEADER whose title equals the string, ignoring
                // case. The first match wins, and if nothing matches the list stays where it is.
                while (index < itemCount){
                    val item = dialog.adapter.getVisibleItem(index)
                    val data = item?.payload
                    if (item != null && item.type == ListItem.Type.HEADER && data is String){
                        if (obj.equals(data,true)){
                            dialog.scrollToPosition(index)
                            return
                        }
                    }
                    index++
                }
            }
        }else{
            // Any non-String message sets isTrackingScroll, which enables letter tracking in
            // LetterScrollListener.
            dialog.isTrackingScroll = true
        }
    }
}
