/*
 * Binds each InstalledApps entry to a row with its icon, name and checkbox, and reports row taps
 * to the OnAppClickListener by position. The caller owns the list and its state values and the
 * adapter only reads them, so the caller must notify the adapter after changing the list.
 */
package evbetra.app.speakerlouder90.adapters

import android.content.Context
import android.content.pm.PackageManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import evbetra.app.speakerlouder90.R
import evbetra.app.speakerlouder90.model.InstalledApps

/** One row per app of the given list (which the caller keeps filling in place): icon, name and state. */
class InstalledAppsAdapter(
    private val context: Context,
    private val packageManager: PackageManager,
    private val apps: List<InstalledApps>,
    private val listener: OnAppClickListener,
) : RecyclerView.Adapter<InstalledAppsAdapter.ViewHolder>() {

    /**
     * Looks up the three child views once per row, so rebinding does not search the layout again.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.iv_app_icon)
        val name: TextView = view.findViewById(R.id.tv_app_name)
        val state: CheckBox = view.findViewById(R.id.cb_app_state)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder = ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_installed_app, parent, false))
        // The position is read when the row is tapped, not when it is bound, so it stays right
        // after rows move. It is NO_POSITION while a change is still pending, and then the tap is
        // dropped.
        holder.itemView.setOnClickListener { view ->
            val position = holder.adapterPosition
            if (position != RecyclerView.NO_POSITION) listener.onItemClick(view, position)
        }
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val app = apps[position]
        holder.name.text = app.appName
        holder.state.isChecked = app.state
        try {
            holder.icon.setImageDrawable(packageManager.getApplicationIcon(app.packageName))
        } catch (e: PackageManager.NameNotFoundException) {
            // A package that has been uninstalled has no icon, and clearing the image keeps a
            // recycled row from showing the previous app's icon.
            holder.icon.setImageDrawable(null)
        }
    }

    override fun getItemCount(): Int = apps.size
}
