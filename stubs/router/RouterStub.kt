/*
 * Stand-in for a MikroTik router as a whole: its tables (RouterStore) served over the binary API,
 * REST, MNDP and SSH/SFTP on 127.0.0.1. In-process for tests, or as its own program through Main.kt.
 */
package com.obtelin.stubs.router

class RouterStub(seedJson: String) : AutoCloseable {
    private val store = RouterStore(seedJson)
    private var api: ApiServer? = null
    private var rest: RestServer? = null
    private var mndp: MndpResponder? = null
    private var ssh: RouterSsh? = null

    val apiPort: Int get() = api!!.port
    val restPort: Int get() = rest!!.port
    val mndpPort: Int get() = mndp!!.port
    val sshPort: Int get() = ssh!!.port

    /** Binds 127.0.0.1 only; a port of 0 takes a free one. */
    fun start(apiPort: Int = 0, restPort: Int = 0, mndpPort: Int = 0, sshPort: Int = 0): RouterStub {
        api = ApiServer(store, apiPort)
        rest = RestServer(store, restPort)
        mndp = MndpResponder(store, mndpPort)
        ssh = RouterSsh(store, sshPort)
        return this
    }

    fun rows(path: String): List<Map<String, String>> = store.rows(path)

    fun add(path: String, row: Map<String, String>): String = store.add(path, row)

    override fun close() {
        api?.close()
        rest?.close()
        mndp?.close()
        ssh?.close()
    }
}
