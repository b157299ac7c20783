// Stand-in for the Douyin open SDK's authorization request and response (a sign-in service no
// registry here serves).
package com.bytedance.sdk.open.aweme.authorize.model

import com.bytedance.sdk.open.aweme.common.model.BaseReq
import com.bytedance.sdk.open.aweme.common.model.BaseResp

class Authorization {
    class Request : BaseReq() {
        override val type = 1
        var scope: String? = null
        var state: String? = null
        var callerLocalEntry: String? = null
    }

    class Response : BaseResp() {
        override val type = 2
        var authCode: String? = null
        var state: String? = null
        var grantedPermissions: String? = null
    }
}
