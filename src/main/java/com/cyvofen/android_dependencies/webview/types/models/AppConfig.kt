/*
 * Holds the app configuration as one serializable value: per-platform versions, agreement links,
 * tab and update settings, sales links, login timing and CDN groups, with nullable fields allowing
 * values that may be null in the input.
 */
package com.cyvofen.android_dependencies.webview.types.models

import androidx.annotation.Keep
import app.serialization.AnyMapSerializer
import kotlinx.serialization.Serializable

@Serializable
@Keep
data class AppConfig (
    val iOSVersion:                         String,
    val xiaomiVersion:                      String,
    val huaweiVersion:                      String,
    val oppoVersion:                        String,
    val vivoVersion:                        String,
    val samsungVersion:                     String,
    val honorVersion:                       String,
    val baiduVersion:                       String,
    val initActiveIndex:                    Int,
    val agreementVersion:                   String,
    val userAgreementUrl:                   String,
    val privacyPolicyUrl:                   String,
    val aboutUsInfos:                       List<AboutUsInfo>,
    val collectionInfo:                     String,
    val thirdParty:                         String,
    val updateStrategy:                     UpdateStrategy?,
    val tabConfigs:                         List<TabConfig>?,
    val huaweiReviewing:                    Boolean?,
    val salesLink:                          String,
    val salesLinkV2:                        String?,
    val salesLinkV3:                        String?,
    val reviewSalesLink:                    String?,
    val questionnaireUrl:                   String?,
    @Serializable(with = AnyMapSerializer::class)
    val adExternalIds:                      Map<String, Any?>?,
    val loginV2ExpireInterval:              Int?,
    val refreshTokenV2ThreshHold:           Int?,
    val checkLoginInterval:                 Int?,
    val indexPageEntryConfig:               IndexPageEntryConfig?,
    val skipBindPhone:                      List<String?>?,
    val cdnGroups:                          List<CdnGroups?>?,
    val cdnTimeoutMillisecond:              Int?
)
