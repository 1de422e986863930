// Stand-in for the app's server, which can't be had here: one account, known by its token, on this machine.
// GET /checkAuth answers status 1 for that token; POST /addMsgCount counts that account's messages of
// the current day and answers today_Count. Any other or no token gets HTTP 401.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.LocalDate

class StubServer(private val token: String, port: Int) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private var countDay: LocalDate? = null
    private var todayCount = 0

    /** The address to save as the app's "baseUrl" setting. */
    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/checkAuth") { answer(it) { """{"status":1,"message":"Signed in"}""" } }
        server.createContext("/addMsgCount") { answer(it) { """{"status":1,"message":"Counted","today_Count":"${countMessage()}"}""" } }
        server.start()
    }

    @Synchronized
    private fun countMessage(): Int {
        val today = LocalDate.now()
        if (today != countDay) {
            countDay = today
            todayCount = 0
        }
        return ++todayCount
    }

    private fun answer(exchange: HttpExchange, body: () -> String) = exchange.use {
        if (it.requestHeaders.getFirst("Authorization") != "Bearer $token") {
            it.sendResponseHeaders(401, -1)
        } else {
            val bytes = body().toByteArray()
            it.responseHeaders.add("Content-Type", "application/json")
            it.sendResponseHeaders(200, bytes.size.toLong())
            it.responseBody.write(bytes)
        }
    }

    fun stop() = server.stop(0)
}
