/*
 * States of a journal step, which starts as PENDING by default.
 */
package com.obtelin.ticket.data.doctor

enum class FixState { PENDING, RUNNING, DONE, FAILED, SKIPPED }
