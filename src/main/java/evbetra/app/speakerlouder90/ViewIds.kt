package evbetra.app.speakerlouder90

/** The views of activity_exclude_apps that ExcludeAppsActivity looks up. */
object ViewIds {
    const val toolbar = R.id.toolbar
    const val rv = R.id.rv
}
