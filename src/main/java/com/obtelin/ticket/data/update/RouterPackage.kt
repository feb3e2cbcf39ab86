/*
 * Holds one router package's name, version, disabled flag and scheduled text.
 */
package com.obtelin.ticket.data.update

data class RouterPackage(val name: String, val version: String, val disabled: Boolean, val scheduled: String)
