package app.web

// The AppsFlyer customer user id now set
object AFApplication {
    @Volatile
    var customerUserId: String? = null
}

// The AppsFlyer id of this install, once AppDelegate has read it
var AppsFlyerAffiliateID: String? = null
