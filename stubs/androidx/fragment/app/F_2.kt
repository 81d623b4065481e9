// Stand-in for androidx's contract "start this intent for a result" (kind 2).
package androidx.fragment.app

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultContract

class F_2(val kind: Int) : ActivityResultContract<Intent?, ActivityResult>() {
    override fun createIntent(context: Context, input: Intent?): Intent = input!!

    override fun parseResult(resultCode: Int, intent: Intent?) = ActivityResult(resultCode, intent)
}
