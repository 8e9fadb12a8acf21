/*
 * The five reasons a report may name.
 */
package app.ads2

enum class ReportReason {
  broken,
  deceptive,
  inappropriate,
  fake,
  irrelevant
}
