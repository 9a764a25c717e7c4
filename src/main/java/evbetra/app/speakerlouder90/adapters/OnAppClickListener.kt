/*
 * Receives the tapped row view and its adapter position from InstalledAppsAdapter.
 */
package evbetra.app.speakerlouder90.adapters

import android.view.View

interface OnAppClickListener {
    fun onItemClick(view: View, position: Int)
}
