/*
 * Outcome level of a NetCheck, from passing through failing, plus informational.
 */
package com.obtelin.ticket.data.boost

enum class CheckState { OK, WARN, BAD, INFO }
