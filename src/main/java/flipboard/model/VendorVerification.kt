package flipboard.model

/** An ad's viewability verification script, as the OM SDK takes it. */
class VendorVerification(val apiFramework: String?, val url: String?, val vendorKey: String?, val verificationParameters: String?)
