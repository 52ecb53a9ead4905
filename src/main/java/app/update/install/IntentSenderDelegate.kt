/*
 * Lets a seven-argument function stand in wherever Play Core expects an
 * IntentSenderForResultStarter, so the launch step can be supplied as a lambda.
 */
package app.update.install

import android.content.Intent
import android.content.IntentSender
import android.os.Bundle
import com.google.android.play.core.common.IntentSenderForResultStarter

internal class IntentSenderDelegate(
    private val function: Function7<IntentSender, Int, Intent?, Int, Int, Int, Bundle?, Unit>
) : IntentSenderForResultStarter {
    override fun startIntentSenderForResult(
        intent: IntentSender,
        requestCode: Int,
        fillInIntent: Intent?,
        flagsMask: Int,
        flagsValues: Int,
        extraFlags: Int,
        options: Bundle?
    ) {
        // No checks or defaults are added; each value reaches the function exactly as received.
        function.invoke(intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags, options)
    }
}
