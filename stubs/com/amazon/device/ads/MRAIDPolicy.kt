// Stand-in for the Amazon Publisher Services ads SDK, which is not served (ad services are not rebuilt): the members the app calls.
package com.amazon.device.ads

enum class MRAIDPolicy { AUTO_DETECT, CUSTOM, NONE }
