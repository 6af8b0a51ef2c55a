// Stand-in for the platform's project: the tab only hands it on.
package com.intellij.openapi.project

interface Project
