package com.obtelin.ticket.data.repository

/** Supported bulk operations. */
enum class BulkAction { DISABLE, ENABLE, DELETE }
