/*
 * Bundles Android manifest permissions into feature-level groups, each with a string-resource
 * title, so callers work per group rather than per permission. groupsOf goes the other way: it
 * maps a collection of granted permission strings back to every group that contains at least one
 * of them.
 */
package dev.dalravex.chibifiles

import android.Manifest
import androidx.annotation.StringRes

/**
 * 기능 그룹 — 개별 권한이 아니라 이 묶음 단위로 다룬다.
 */
enum class PermGroup(@StringRes private val titleRes: Int, val perms: Set<String>) {
    CAMERA(R.string.s_056, setOf(Manifest.permission.CAMERA)),
    MIC(R.string.s_057, setOf(Manifest.permission.RECORD_AUDIO)),
    /**
     * Background location is in the same set as fine and coarse, so granting any one of the three
     * marks the whole group.
     */
    LOCATION(
        R.string.s_058,
        setOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
        ),
    ),
    CONTACTS(
        R.string.s_059,
        setOf(
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.GET_ACCOUNTS,
        ),
    ),
    SMS(
        R.string.perm_sms,
        setOf(Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.RECEIVE_MMS),
    ),
    PHONE(
        R.string.s_060,
        setOf(
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_PHONE_NUMBERS,
        ),
    ),
    /**
     * Legacy external-storage permissions and the READ_MEDIA ones share this set, so either kind
     * puts storage into groupsOf's result.
     */
    STORAGE(
        R.string.s_061,
        setOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.READ_MEDIA_AUDIO,
        ),
    ),
    CALENDAR(R.string.s_062, setOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)),
    BODY(
        R.string.s_063,
        setOf(Manifest.permission.BODY_SENSORS, Manifest.permission.ACTIVITY_RECOGNITION),
    ),
    NEARBY(
        R.string.s_064,
        setOf(
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.NEARBY_WIFI_DEVICES,
        ),
    ),
    ;

    /**
     * Resolved through T.s on every read, not cached.
     */
    val title: String get() = T.s(titleRes)

    /**
     * groupsOf checks each entry against the granted collection. An empty collection, or one
     * holding only permissions outside every set, gives an empty set.
     */
    companion object {
        /** 부여된 권한 중 하나라도 속하는 그룹들. */
        fun groupsOf(granted: Collection<String>): Set<PermGroup> =
            entries.filter { g -> granted.any { it in g.perms } }.toSet()
    }
}
