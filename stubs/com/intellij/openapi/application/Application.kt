// Stand-in for the IDE platform's application: invokeLater runs actions one by one, in order, on one daemon thread.
package com.intellij.openapi.application

import java.util.concurrent.Executors

class Application {
  private val dispatcher = Executors.newSingleThreadExecutor { Thread(it, "Application dispatch thread").apply { isDaemon = true } }

  fun invokeLater(runnable: Runnable) = invokeLater(runnable, ModalityState.any())

  /** There are no modal dialogs here: every action runs whatever its modality state. */
  fun invokeLater(runnable: Runnable, state: ModalityState) = dispatcher.execute(runnable)
}
