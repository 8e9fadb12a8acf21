/*
 * Checks through PackageManager whether an app is installed.
 */
package util

import android.content.pm.PackageManager

/** Whether the app [packageName] is installed and can be seen by this one. */
fun PackageManager.isPackageInstalled(packageName: String): Boolean = try {
    // Flag 0 asks for no extra package details; only whether the lookup succeeds matters.
    getPackageInfo(packageName, 0)
    true
} catch (e: PackageManager.NameNotFoundException) {
    // Only NameNotFoundException means absent; any other exception reaches the caller.
    false
}
