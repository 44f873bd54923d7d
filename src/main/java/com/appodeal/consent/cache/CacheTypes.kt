/*
 * Exposes a lazily built array of cache types, created on first read.
 */
package com.appodeal.consent.cache

private val lazyCacheTypes: Lazy<Array<CacheType>> = lazy(CacheTypesInitializer)

internal val cacheTypes: Array<CacheType> get() = lazyCacheTypes.value
