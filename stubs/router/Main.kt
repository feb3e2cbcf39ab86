/*
 * Starts the MikroTik router stand-in as its own program:
 * `java -cp target/ticket-1.0.jar com.obtelin.stubs.router.MainKt seed.json [--api PORT] [--rest PORT] [--mndp PORT] [--ssh PORT]`
 * prints the ports it bound on 127.0.0.1 and serves until stopped.
 */
package com.obtelin.stubs.router

import java.io.File

fun main(args: Array<String>) {
    val seed = args.firstOrNull { !it.startsWith("--") } ?: error("usage: MainKt seed.json [--api PORT] [--rest PORT] [--mndp PORT] [--ssh PORT]")
    fun port(name: String) = args.indexOf("--$name").takeIf { it >= 0 }?.let { args[it + 1].toInt() } ?: 0
    val stub = RouterStub(File(seed).readText()).start(port("api"), port("rest"), port("mndp"), port("ssh"))
    println("api=${stub.apiPort} rest=${stub.restPort} mndp=${stub.mndpPort} ssh=${stub.sshPort}")
    Runtime.getRuntime().addShutdownHook(Thread { stub.close() })
    Thread.currentThread().join()
}
