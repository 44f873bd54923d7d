/*
 * Picks the store's service out of a list of resolved services and turns it into a ComponentName,
 * preferring the QA package over the release package.
 */
package billing.store

import android.content.ComponentName
import android.content.pm.ResolveInfo

fun List<ResolveInfo>.findStoreComponent(): ComponentName? {
    return findComponent(
        releasePackage = "ru.vk.store",
        debugPackage = "ru.vk.store.qa",
    )
}

/**
 * Picks the service of [debugPackage] if present, otherwise the one of [releasePackage].
 */
fun List<ResolveInfo>.findComponent(
    releasePackage: String,
    debugPackage: String,
): ComponentName? {
    // If two entries share a package name, associateBy keeps the last one.
    val byPackage = associateBy { it.serviceInfo.packageName }

    val match = byPackage[debugPackage] ?: byPackage[releasePackage]

    return match?.let {
        ComponentName(it.serviceInfo.packageName, it.serviceInfo.name)
    }
}
