// Stand-in for Play in-app review, which needs the Play Store: the flow completes at once and its
// launch is written to the log.
package com.google.android.play.core.review

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.android.gms.tasks.Task

class ReviewInfo

class ReviewManager {
    fun requestReviewFlow() = Task<ReviewInfo>().apply { complete(ReviewInfo()) }

    fun launchReviewFlow(activity: Activity, info: ReviewInfo): Task<Unit> {
        Log.i("ReviewManager", "Review flow launched for ${activity.javaClass.name}")
        return Task<Unit>().apply { complete(Unit) }
    }
}

object ReviewManagerFactory {
    @JvmStatic
    fun create(context: Context) = ReviewManager()
}
