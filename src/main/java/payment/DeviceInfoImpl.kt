/*
 * Exposes the package name given at construction as device info.
 */
package payment

import api.DeviceInfo

internal class DeviceInfoImpl(private val packageName: String) : DeviceInfo {

    override fun getPackageName(): String = packageName

}
