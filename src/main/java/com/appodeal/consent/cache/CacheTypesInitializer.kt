/*
 * Supplies the fixed list of cache types as a function object that can be passed straight to lazy.
 */
package com.appodeal.consent.cache

internal object CacheTypesInitializer : () -> Array<CacheType> {
    override fun invoke(): Array<CacheType> {
        return arrayOf(
            CacheType.Delta,
            CacheType.Echo,
            CacheType.Foxtrot,
            CacheType.Charlie,
            CacheType.Alpha,
            CacheType.Bravo,
        )
    }
}
