/*
 * Desktop implementation of the sharing actions: text goes to the system clipboard, while files
 * and saved content open in the default desktop application and URLs in the default browser. Each
 * desktop call is wrapped in runCatching, so when no handler or program is available nothing
 * happens. Only the file write in saveAndOpen can throw to the caller.
 */
package com.obtelin.ticket.platform

import java.awt.Desktop
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.File
import java.net.URI

class ShareHelper {
    private fun clip(text: String) =
        runCatching {
            Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
        }

    fun shareText(text: String, title: String) { clip(text) }

    fun shareFile(path: String, mimeType: String, title: String) {
        runCatching { Desktop.getDesktop().open(File(path)) }
    }

    fun sharePdf(fileName: String, content: String, title: String) {
        // Saves the text content under a .txt name, for example report.pdf becomes report.txt;
        // every ".pdf" in the name is replaced.
        saveAndOpen(fileName.replace(".pdf", ".txt"), content)
    }

    fun shareCsv(fileName: String, content: String, title: String) = saveAndOpen(fileName, content)

    private fun saveAndOpen(name: String, content: String) {
        // A file with the same name in desktopDataDir() is overwritten.
        val f = File(desktopDataDir(), name)
        f.writeText(content)
        runCatching { Desktop.getDesktop().open(f) }
    }

    fun openUrl(url: String) {
        runCatching { Desktop.getDesktop().browse(URI(url)) }
    }

    fun copyToClipboard(text: String, label: String) { clip(text) }

    fun launchWinbox(host: String, port: Int) {
        // The address is copied before the search, so it is on the clipboard whether or not an
        // executable is found.
        clip("$host:$port")
        // Candidates are tried in order: winbox64.exe, then winbox.exe, each under ProgramFiles
        // before the user's Downloads folder. Unset environment variables are dropped.
        val candidates = listOf("winbox64.exe", "winbox.exe").flatMap { n ->
            listOf(System.getenv("ProgramFiles"), System.getenv("USERPROFILE")?.let { File(it, "Downloads").path })
                .filterNotNull().map { File(it, n) }
        }
        val exe = candidates.firstOrNull { it.exists() }
        if (exe != null) {
            runCatching { ProcessBuilder(exe.absolutePath, "$host:$port").start() }
        } else {
            openUrl("https://mikrotik.com/download")
        }
    }

    fun openBluetoothSettings() {
        // Runs the Windows start command with the Bluetooth settings URI.
        runCatching { ProcessBuilder("cmd", "/c", "start", "ms-settings:bluetooth").start() }
    }
}
