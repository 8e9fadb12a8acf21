package flipboard.model

import flipboard.model.flapresponse.FlipboardBaseResponse

class CommentaryResult : FlipboardBaseResponse()
