/*
 * Suspending operations on router paths that report failure through Result instead of throwing.
 * list and call return rows as string-keyed maps, while add, set, remove and run report only
 * success or failure.
 */
package com.obtelin.ticket.data.security

/** Operacoes genericas sobre caminhos do roteador. */
interface RouterOps {
    suspend fun list(path: String, filters: Map<String, String> = emptyMap()): Result<List<Map<String, String>>>
    /** add com campos. Retorna sucesso/erro. */
    suspend fun add(path: String, params: Map<String, String>): Result<Unit>
    /** set do item .id = id. */
    suspend fun set(path: String, id: String, params: Map<String, String>): Result<Unit>
    /**
     * Removes the item with this id under the given path.
     */
    suspend fun remove(path: String, id: String): Result<Unit>
    /** executa um comando sem id de item. */
    suspend fun run(path: String, params: Map<String, String> = emptyMap()): Result<Unit>
    /** chamada de comando que devolve os itens da resposta. */
    suspend fun call(path: String, params: Map<String, String> = emptyMap()): Result<List<Map<String, String>>>
}
