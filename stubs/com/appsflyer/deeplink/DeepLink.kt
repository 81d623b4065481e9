// Stand-in for the AppsFlyer SDK's deep link types.
package com.appsflyer.deeplink

class DeepLink(val deepLinkValue: String?)

fun interface DeepLinkListener {
    fun onDeepLinking(deepLinkResult: DeepLinkResult)
}
