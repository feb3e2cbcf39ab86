/*
 * Two notification priority levels, ALERT and STATUS, with no other behavior.
 */
package com.obtelin.ticket.platform

enum class NotifyPriority { ALERT, STATUS }
