// Stand-in: the support server behind the help-center/ticket SDK stand-in (zendesk.*), which can't be
// had here. One in-memory server per URL keeps the help center's articles (put in by an author
// through publish), the uploaded files by token and the requests that were created. It refuses
// calls without an identity, answers 404 for an unknown article and 422 for an upload of a file
// that can't be read, as a real server would.
package supportserver

import java.io.File
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class SupportServer private constructor(val url: String) {
    data class StoredArticle(val id: Long, val title: String, val body: String, val locale: String)
    data class Upload(val name: String, val mimeType: String, val bytes: ByteArray)
    data class StoredRequest(
        val id: Long, val subject: String?, val description: String?, val customFields: Map<Long, Any?>,
        val tags: List<String>, val attachments: List<String>,
    )

    /** Why the server refused a call. */
    class Refusal(val status: Int, val reason: String) : Exception(reason)

    private val articles = mutableListOf<StoredArticle>()
    private val uploads = ConcurrentHashMap<String, Upload>()
    val requests = mutableListOf<StoredRequest>()

    /** A help-center author publishes an article in [locale] (a language tag such as "ko" or "en-US"). */
    @Synchronized
    fun publish(title: String, body: String, locale: String): Long =
        (articles.size + 1L).also { articles += StoredArticle(it, title, body, locale) }

    @Synchronized
    fun articles(identity: String?, locale: Locale): List<StoredArticle> {
        authorize(identity)
        return articles.filter { it.locale.equals(locale.toLanguageTag(), ignoreCase = true) }
    }

    @Synchronized
    fun article(identity: String?, id: Long): StoredArticle {
        authorize(identity)
        return articles.firstOrNull { it.id == id } ?: throw Refusal(404, "Not Found")
    }

    @Synchronized
    fun search(identity: String?, locale: Locale, query: String): List<StoredArticle> =
        articles(identity, locale).filter { it.title.contains(query, true) || it.body.contains(query, true) }

    fun upload(identity: String?, name: String, file: File, mimeType: String): String {
        authorize(identity)
        if (!file.canRead()) throw Refusal(422, "Unprocessable Entity")
        return UUID.randomUUID().toString().also { uploads[it] = Upload(name, mimeType, file.readBytes()) }
    }

    fun upload(token: String): Upload? = uploads[token]

    @Synchronized
    fun createRequest(
        identity: String?, subject: String?, description: String?, customFields: Map<Long, Any?>,
        tags: List<String>, attachments: List<String>,
    ): StoredRequest {
        authorize(identity)
        if (attachments.any { !uploads.containsKey(it) }) throw Refusal(422, "Unprocessable Entity")
        return StoredRequest(requests.size + 1L, subject, description, customFields, tags, attachments)
            .also { requests += it }
    }

    private fun authorize(identity: String?) {
        if (identity.isNullOrEmpty()) throw Refusal(401, "Unauthorized")
    }

    companion object {
        private val servers = ConcurrentHashMap<String, SupportServer>()

        /** The server at [url]. */
        fun at(url: String): SupportServer = servers.getOrPut(url) { SupportServer(url) }
    }
}
