/*
 * Adapts a seven-argument Kotlin function to the Play Core IntentSenderForResultStarter interface,
 * so a caller can supply any launch routine as a lambda.
 */
package app.update.install

import android.content.Intent
import android.content.IntentSender
import android.os.Bundle
import com.google.android.play.core.common.IntentSenderForResultStarter

internal class IntentSenderAdapter(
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
        // Every argument is passed through unchanged, including null fillInIntent or options.
        function.invoke(intent, requestCode, fillInIntent, flagsMask, flagsValues, extraFlags, options)
    }
}
