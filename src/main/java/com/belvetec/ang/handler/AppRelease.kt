/*
 * Holds one release parsed from the update manifest, with its hash lowercased.
 */
package com.belvetec.ang.handler

data class AppRelease(val code: Long, val version: String, val url: String, val sha256: String, val bytes: Long)
