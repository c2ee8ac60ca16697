package com.taptap.sdk.initializer.gate

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Tap Gatekeeper 初始化控制
 */
@Serializable
internal data class TapGatekeeperSwitch(
    // 是否开启自动上报事件
    @SerialName("auto_event")
    var autoEvent: Boolean? = null,

    // heartbeat 互动数据接口
    var heartbeat: Boolean? = null,
)
