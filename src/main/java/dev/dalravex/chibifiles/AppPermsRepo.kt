package dev.dalravex.chibifiles

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import java.util.Locale

/** Each installed app with the permission groups it holds. Flavor-gated. */
object AppPermsRepo {
    /** Granted permissions of one package. */
    fun granted(pi: PackageInfo): List<String> {
        val perms = pi.requestedPermissions ?: return emptyList()
        val flags = pi.requestedPermissionsFlags ?: return emptyList()
        // Index check guards a flags array shorter than the permissions array.
        return perms.indices.filter { it < flags.size && (flags[it] and PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0 }
            .map { perms[it] }
    }

    /** Each other app that holds at least one permission group, sorted by label. Each app is independently guarded — one bad package can never sink the whole list. */
    @Suppress("DEPRECATION") // pre-33 getInstalledPackages(int)
    fun list(ctx: Context): List<AppPermEntry> {
        // Gated off, callers get an empty list, not an error.
        if (!Flavor.appsFeatures) return emptyList()
        val pm = ctx.packageManager
        // A failed package query yields an empty list instead of throwing.
        val pkgs = runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                pm.getInstalledPackages(PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS.toLong()))
            else pm.getInstalledPackages(PackageManager.GET_PERMISSIONS)
        }.getOrDefault(emptyList())
        val out = ArrayList<AppPermEntry>()
        for (pi in pkgs) {
            val e = runCatching {
                // A package without applicationInfo returns null here and is skipped by continue.
                val ai = pi.applicationInfo ?: return@runCatching null
                val pn = pi.packageName
                val label = pm.getApplicationLabel(ai).toString()
                // An updated system app counts as non-system.
                val system = (ai.flags and ApplicationInfo.FLAG_SYSTEM) != 0 &&
                    (ai.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0
                val groups = PermGroup.groupsOf(granted(pi))
                AppPermEntry(pn, label, system, groups)
            }.getOrNull() ?: continue
            out.add(e)
        }
        // This app's own package is dropped; lowercasing with Locale.ROOT keeps the order
        // independent of device locale.
        return out.filter { it.groups.isNotEmpty() && it.packageName != ctx.packageName }
            .sortedBy { it.label.lowercase(Locale.ROOT) }
    }
}
