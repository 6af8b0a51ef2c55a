// Stand-in for the remote UI DSL's validation result: a message, its details and the state it gives the control.
package com.jetbrains.rd.ui.bedsl.dsl.util

import com.jetbrains.ide.model.uiautomation.ValidationStates

class ValidationCheckResult(
  val message: String?,
  val details: String? = null,
  val state: ValidationStates = ValidationStates.validationError,
)
