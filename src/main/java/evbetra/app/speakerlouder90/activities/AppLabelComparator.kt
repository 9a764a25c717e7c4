/*
 * Orders InstalledApps by appName with String.compareTo, which is case-sensitive, so "Zoom" sorts
 * ahead of "apple"; loadInstalledApps sorts its scan with it.
 */
package evbetra.app.speakerlouder90.activities

import evbetra.app.speakerlouder90.model.InstalledApps
import java.util.Comparator

internal object AppLabelComparator : Comparator<InstalledApps> {

    fun compareLabels(
        first: InstalledApps,
        second: InstalledApps,
    ): Int {
        return first.appName.compareTo(second.appName)
    }

    override fun compare(o1: InstalledApps, o2: InstalledApps): Int {
        return compareLabels(o1,o2)
    }
}
