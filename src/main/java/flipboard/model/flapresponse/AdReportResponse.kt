package flipboard.model.flapresponse

class AdReportResponse : FlipboardBaseResponse()
