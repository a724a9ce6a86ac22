/* Stand-in for billing-ktx's suspend functions (the Play Store billing service is not on this device). */
package com.android.billingclient.api

/**
 * Runs synchronously here, while billing-ktx suspends until the service answers.
 */
suspend fun BillingClient.consumePurchase(params: ConsumeParams): ConsumeResult = consume(params)
