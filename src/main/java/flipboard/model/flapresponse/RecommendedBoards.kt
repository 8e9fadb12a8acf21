package flipboard.model.flapresponse

class RecommendedBoards : FlipboardBaseResponse()
