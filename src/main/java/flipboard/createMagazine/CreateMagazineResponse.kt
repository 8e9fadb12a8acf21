package flipboard.createMagazine

import flipboard.model.flapresponse.FlipboardBaseResponse

class CreateMagazineResponse : FlipboardBaseResponse()
