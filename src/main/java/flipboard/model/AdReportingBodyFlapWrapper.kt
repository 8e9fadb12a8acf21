package flipboard.model

class AdReportingBodyFlapWrapper
