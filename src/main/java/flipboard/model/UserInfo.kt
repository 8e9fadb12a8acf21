package flipboard.model

import flipboard.model.flapresponse.FlipboardBaseResponse

/** The account that a sign-in or an account change answers with. */
class UserInfo : FlipboardBaseResponse() {
    var userid: Long = 0
}
