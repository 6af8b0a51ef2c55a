// Stand-in for the IDE platform's modality state (the dialogs an invokeLater action may run under).
package com.intellij.openapi.application

class ModalityState private constructor() {
  companion object {
    private val ANY = ModalityState()

    @JvmStatic
    fun any(): ModalityState = ANY
  }
}
