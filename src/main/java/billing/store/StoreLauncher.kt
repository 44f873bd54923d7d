/*
 * Checks for and opens the store app, its auth deep link and a fixed partner web link, showing a
 * short toast when a not-found callback fires. Every entry point goes through ServiceUtils with
 * the caller's context, and the QA package is checked before the release package.
 */
package billing.store

import android.content.Context
import android.widget.Toast
import ru.rustore.sdk.core.R

object StoreLauncher {
    private fun showToast(context: Context) {
        // The text comes from the core library's string resources, resolved through the given
        // context.
        val message = context.getString(R.string.a)
        val duration = Toast.LENGTH_SHORT
        val toast = Toast.makeText(context, message, duration)
        toast.show()
    }

    /**
     * The || stops after the QA package when it is found, so the release package is only checked
     * when the QA one is not.
     */
    fun isStoreInstalled(context: Context): Boolean {
        return ServiceUtils.isInstalled(
            context = context,
            packageName = "ru.vk.store.qa"
        ) ||
                ServiceUtils.isInstalled(
                    context = context,
                    packageName = "ru.vk.store"
                )
    }

    /** Launches the QA build of the store if installed, otherwise the release build. */
    fun openStore(context: Context) {
        if (ServiceUtils.isInstalled(context, "ru.vk.store.qa")) {
            ServiceUtils.launchApp(
                context = context,
                packageName = "ru.vk.store.qa",
                onNotFoundPackage = {
                    showToast(context = context)
                }
            )
        } else {
            // This branch runs only when the QA package was not reported installed.
            ServiceUtils.launchApp(
                context = context,
                packageName = "ru.vk.store",
                onNotFoundPackage = {
                    showToast(context = context)
                }
            )
        }
    }

    /**
     * Opens a custom-scheme URI rather than a package, so the toast covers the case where
     * ServiceUtils reports no handler.
     */
    fun openAuth(context: Context) {
        ServiceUtils.openUrl(
            context = context,
            url = "rustore://auth",
            onNotFound = {
                showToast(context = context)
            }
        )
    }

    fun openPartnerLink(context: Context) {
        ServiceUtils.openUrl(
            context = context,
            url = "https://link.example/c/fd4xl1",
            onNotFound = {
                showToast(context = context)
            }
        )
    }
}
