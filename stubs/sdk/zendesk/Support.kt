// Stand-in (see zendesk/Zendesk.kt): the support part of the SDK — its provider store, uploads,
// requests and help center.
package zendesk.support

import com.zendesk.service.ErrorResponse
import com.zendesk.service.ZendeskCallback
import supportserver.SupportServer
import zendesk.core.Zendesk
import java.io.File
import java.util.Locale

object Support {
    private var providers: ProviderStore? = null
    private var localeOverride: Locale? = null

    fun init(zendesk: Zendesk) {
        providers = ProviderStore(zendesk)
    }

    /** Null until [init]. */
    fun provider(): ProviderStore? = providers

    fun setHelpCenterLocaleOverride(locale: Locale?) {
        localeOverride = locale
    }

    fun getHelpCenterLocaleOverride(): Locale? = localeOverride

    internal val locale: Locale get() = localeOverride ?: Locale.getDefault()
}

class ProviderStore internal constructor(private val zendesk: Zendesk) {
    fun uploadProvider() = UploadProvider(zendesk)
    fun requestProvider() = RequestProvider(zendesk)
    fun helpCenterProvider() = HelpCenterProvider(zendesk)
}

/** Runs [call] against the server set up by init, answering [callback] with its result or refusal. */
private fun <T> Zendesk.answer(callback: ZendeskCallback<T>, call: (SupportServer, String?) -> T) {
    // Answers the callback on the caller's thread before returning, unlike the real SDK, whose
    // provider calls go over the network and answer later.
    val server = server ?: return callback.onError(ErrorResponse(0, "Zendesk is not initialized", "", false))
    val result = try {
        call(server, identity?.token)
    } catch (refusal: SupportServer.Refusal) {
        return callback.onError(ErrorResponse(refusal.status, refusal.reason, server.url, true))
    }
    callback.onSuccess(result)
}

class UploadResponse(val token: String)

class UploadProvider internal constructor(private val zendesk: Zendesk) {
    fun uploadAttachment(name: String, file: File, mimeType: String, callback: ZendeskCallback<UploadResponse>) =
        zendesk.answer(callback) { server, identity -> UploadResponse(server.upload(identity, name, file, mimeType)) }
}

class CustomField(val id: Long, val value: Any?)

class CreateRequest {
    var subject: String? = null
    var description: String? = null
    var customFields: List<CustomField> = emptyList()
    var tags: List<String> = emptyList()
    var attachments: List<String> = emptyList()
}

class Request(val id: Long, val subject: String?, val description: String?)

class RequestProvider internal constructor(private val zendesk: Zendesk) {
    fun createRequest(request: CreateRequest, callback: ZendeskCallback<Request>) =
        zendesk.answer(callback) { server, identity ->
            val stored = server.createRequest(
                identity, request.subject, request.description,
                request.customFields.associate { it.id to it.value }, request.tags, request.attachments,
            )
            Request(stored.id, stored.subject, stored.description)
        }
}

class HelpRequest private constructor() {
    class Builder {
        fun build() = HelpRequest()
    }
}

/** An entry of the help center's list; here each is an article. */
class HelpItem(val id: Long?, val name: String, val viewType: Int) {
    companion object {
        const val TYPE_ARTICLE = 1
    }
}

class Article(val id: Long?, val title: String, val body: String, val locale: String)

class SearchArticle(val article: Article)

class HelpCenterSearch private constructor(val query: String?) {
    fun withQuery(query: String) = HelpCenterSearch(query)

    class Builder {
        fun build() = HelpCenterSearch(null)
    }
}

class HelpCenterProvider internal constructor(private val zendesk: Zendesk) {
    fun getHelp(request: HelpRequest, callback: ZendeskCallback<List<HelpItem>>) =
        zendesk.answer(callback) { server, identity ->
            server.articles(identity, Support.locale).map { HelpItem(it.id, it.title, HelpItem.TYPE_ARTICLE) }
        }

    fun getArticle(id: Long, callback: ZendeskCallback<Article>) =
        zendesk.answer(callback) { server, identity -> server.article(identity, id).toArticle() }

    fun searchArticles(search: HelpCenterSearch, callback: ZendeskCallback<List<SearchArticle>>) =
        zendesk.answer(callback) { server, identity ->
            server.search(identity, Support.locale, search.query.orEmpty()).map { SearchArticle(it.toArticle()) }
        }

    private fun SupportServer.StoredArticle.toArticle() = Article(id, title, body, locale)
}
