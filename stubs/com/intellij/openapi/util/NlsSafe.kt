// Stand-in for the platform's annotation marking text that needs no translation.
package com.intellij.openapi.util

@Retention(AnnotationRetention.SOURCE)
annotation class NlsSafe
