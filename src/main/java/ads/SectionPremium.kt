package ads

import flipboard.service.FlipboardManager
import flipboard.service.Section

/** Whether the section comes from a subscription service (a newspaper's paywall). */
fun Section.isPremium(): Boolean = FlipboardManager.instance.getConfigService(service).isSubscriptionService
