package cachemodel

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/**
 * One preFetch item: the urls to cache under the folder of [key].
 */
@Keep
@Serializable
data class CacheEntry(
    val key: String,
    val urls: List<String>,
)
