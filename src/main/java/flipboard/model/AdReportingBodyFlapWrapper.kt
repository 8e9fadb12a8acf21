package flipboard.model

/** An ad report, under the "data" key the server reads it from. */
class AdReportingBodyFlapWrapper(val data: AdReportingBody)
