/*
 * Two serializable constants, ELAPSED and PAUSED, naming a kind of plan time.
 */
package com.obtelin.ticket.domain.model

import kotlinx.serialization.Serializable

@Serializable
enum class PlanTimeType { ELAPSED, PAUSED }
