/*
 * Holds the log tag that the handler objects share.
 */
package com.belvetec.ang

object AppConfig {
    const val TAG = "BelvetecAng"
}
