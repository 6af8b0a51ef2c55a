// Stand-in for the IDE platform's telemetry: meters of the OpenTelemetry API (no-op unless an SDK is installed).
package com.intellij.platform.diagnostic.telemetry

import io.opentelemetry.api.GlobalOpenTelemetry
import io.opentelemetry.api.metrics.Meter

class Scope(val name: String)

object TelemetryManager {
  @JvmStatic
  fun getMeter(scope: Scope): Meter = GlobalOpenTelemetry.getMeter(scope.name)
}
