/*
 * Starts the cloud and VPS stand-in as its own program:
 * `java -cp target/ticket-1.0.jar com.obtelin.stubs.cloud.MainKt stubs/cloud/seed.json [--port N]`
 * prints the two base URLs it serves on 127.0.0.1 and serves until stopped.
 */
package com.obtelin.stubs.cloud

import java.io.File

fun main(args: Array<String>) {
    val seed = args.firstOrNull { !it.startsWith("--") } ?: error("usage: MainKt seed.json [--port N]")
    val port = args.indexOf("--port").takeIf { it >= 0 }?.let { args[it + 1].toInt() } ?: 0
    val stub = CloudStub(File(seed).readText()).start(port)
    println("cloudBaseUrl=${stub.cloudUrl} vpsApiBaseUrl=${stub.vpsUrl}")
    Runtime.getRuntime().addShutdownHook(Thread { stub.close() })
    Thread.currentThread().join()
}
