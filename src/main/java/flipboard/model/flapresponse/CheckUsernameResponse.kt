package flipboard.model.flapresponse

class CheckUsernameResponse : FlipboardBaseResponse() {
    var available = false
}
