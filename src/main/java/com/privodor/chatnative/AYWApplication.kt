package com.privodor.chatnative

import android.app.Application
import com.privodor.chatnative.data.ApiService
import com.privodor.chatnative.data.ChatRepository
import com.privodor.chatnative.data.ConversationCache
import com.privodor.chatnative.data.SessionCookieJar
import com.privodor.chatnative.data.SessionManager
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** 应用入口：持有全应用唯一的 [ChatRepository]。 */
class AYWApplication : Application() {
    lateinit var repository: ChatRepository
        private set

    override fun onCreate() {
        super.onCreate()
        val sessionManager = SessionManager(this)
        val client = OkHttpClient.Builder()
            .cookieJar(SessionCookieJar(sessionManager))
            .build()
        val apiService = Retrofit.Builder()
            .baseUrl(BuildConfig.BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
        repository = ChatRepository(apiService, sessionManager, ConversationCache(this), this)
    }
}
