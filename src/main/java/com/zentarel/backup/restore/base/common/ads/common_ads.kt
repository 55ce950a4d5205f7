/*
 * Ad flags held in a process-wide singleton, so they reset whenever the process restarts.
 */
package com.zentarel.backup.restore.base.common.ads

/** The ad state shared across screens for the life of the process. */
object common_ads {
    // No app-open ad was ready at the splash, so the home screen's first click may show one
    var isFirstClick = false
    var splashCounter = 0
}
