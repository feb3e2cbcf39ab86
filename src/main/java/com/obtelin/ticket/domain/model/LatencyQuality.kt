package com.obtelin.ticket.domain.model

/** Latency tier of a router check (see [RouterReachability.latencyQuality]). */
enum class LatencyQuality { UNKNOWN, EXCELLENT, GOOD, SLOW }
