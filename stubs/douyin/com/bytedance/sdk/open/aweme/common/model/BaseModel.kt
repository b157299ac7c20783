// Stand-in for the Douyin open SDK's request and response bases (a sign-in service no registry here
// serves).
package com.bytedance.sdk.open.aweme.common.model

open class BaseReq {
    open val type: Int = 0
}

open class BaseResp {
    open val type: Int = 0
    var errorCode: Int = 0
    val isSuccess: Boolean get() = errorCode == 0
}
