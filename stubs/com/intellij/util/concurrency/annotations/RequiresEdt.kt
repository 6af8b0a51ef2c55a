// Stand-in for the platform's threading annotation: marks code that must run on the event dispatch thread.
package com.intellij.util.concurrency.annotations

@Target(AnnotationTarget.FUNCTION, AnnotationTarget.CONSTRUCTOR)
@Retention(AnnotationRetention.BINARY)
annotation class RequiresEdt
