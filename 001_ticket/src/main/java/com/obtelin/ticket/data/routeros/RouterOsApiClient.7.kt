/*
 * Writes rows to a RouterOS router in sessions. addRowsBatch adds every row in one session and
 * reports a status for each row. setRows and removeRows both go through bulk, which sends ids in
 * chunks and falls back to one id per session when a chunk traps.
 */
package com.obtelin.ticket.data.routeros

import java.util.concurrent.CancellationException

class RouterOsApiClient : MikrotikClient {

    /**
     * Runs [verb] on the non-blank, distinct [ids] in chunks of 50, one session per chunk, and
     * returns how many rows were written. A trap fails the whole chunk, so on
     * [RouterOsTrapException] the chunk is re-sent one id per session and only the rows that
     * succeed are counted. Any other failure is rethrown.
     */
    private suspend fun bulk(path: String, verb: String, ids: List<String>, params: Map<String, String>): Int {
        var done = 0
        // For example, 120 distinct non-blank ids become chunks of 50, 50 and 20, and a duplicated
        // id is sent and counted once.
        val chunks = ids.filter { it.isNotBlank() }.distinct().chunked(50)
        chunks.forEach { chunk ->
            val grouped = runCatching { session { bulkChunk(path, verb, chunk, params) } }
            if (grouped.isSuccess) {
                done += chunk.size
                return@forEach
            }
            val error = grouped.exceptionOrNull()
            if (error is CancellationException) throw error
            // This line is reached only when runCatching failed, so the exception is present.
            if (error !is RouterOsTrapException) throw error!!
            // Per-row retry: a failing row is skipped, cancellation still propagates.
            chunk.forEach { id ->
                val one = runCatching { session { bulkRetry(path, verb, id, params) } }
                if (one.isSuccess) {
                    done++
                } else {
                    (one.exceptionOrNull() as? CancellationException)?.let { throw it }
                }
            }
        }
        return done
    }

    override suspend fun addRowsBatch(path: String, rows: List<Map<String, String>>): Result<List<BatchWriteResult>> {
        // Rows that are never reached keep the Unknown status, so the list returned after a
        // partial failure still has one entry per input row.
        val outcomes = Array<BatchWriteResult>(rows.size) { BatchWriteResult.Unknown }
        if (rows.isEmpty()) return Result.success(emptyList())
        // The whole batch is written in one session. An unreachable router fails the call;
        // any other failure returns the statuses recorded so far (unwritten rows stay Unknown).
        return runCatching {
            session { addRowsBatchBlock(rows, outcomes, path) }
        }.fold(
            onSuccess = { Result.success(outcomes.toList()) },
            onFailure = { err ->
                when (err) {
                    is CancellationException -> throw err
                    is RouterUnreachableException -> Result.failure(err)
                    else -> Result.success(outcomes.toList())
                }
            },
        )
    }

    /**
     * The count is the number of distinct ids written. Errors other than traps that bulk rethrows
     * come back as a failed Result.
     */
    override suspend fun setRows(path: String, ids: List<String>, params: Map<String, String>): Result<Int> =
        runCatching { bulk(path, "set", ids, params) }

    override suspend fun removeRows(path: String, ids: List<String>): Result<Int> =
        runCatching { bulk(path, "remove", ids, emptyMap()) }

    private companion object
}
