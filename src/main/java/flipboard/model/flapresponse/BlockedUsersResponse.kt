package flipboard.model.flapresponse

class BlockedUsersResponse : FlipboardBaseResponse()
