package flipboard.model.flapresponse

class ContributorsResponse : FlipboardBaseResponse()
