/*
 * Five fixed categories that an ActivityEvent can carry in its kind field.
 */
package com.obtelin.ticket.data.expiry

enum class ActivityKind { SOLD, EXPIRED, REMOVED, REPORT, INFO }
