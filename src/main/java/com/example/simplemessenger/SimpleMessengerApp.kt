/*
 * Application entry point that publishes itself as a singleton, builds the dependency container
 * and app lock, runs bootstrap in the background, and registers itself with Coil as the image
 * loader factory. useStableImagePipeline, fixed per device by API level, decides both when that
 * registration happens and how newImageLoader configures decoders and bitmaps.
 */
package com.example.simplemessenger

import android.app.Application
import android.os.Build
import android.os.Handler
import android.os.Looper
import coil.Coil
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import com.example.simplemessenger.data.ChatRefreshSignals
import com.example.simplemessenger.data.foundation.AppContainer
import com.example.simplemessenger.security.AppLockManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class SimpleMessengerApp : Application(), ImageLoaderFactory {

    companion object {
        lateinit var instance: SimpleMessengerApp
            private set
    }

    lateinit var appContainer: AppContainer
        private set

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the whole scope and its other
     * work.
     */
    val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val chatRefreshSignals = ChatRefreshSignals()

    /** Ниже API 30: без аппаратных битмапов, GIF через GifDecoder. */
    private val useStableImagePipeline: Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.R

    override fun onCreate() {
        super.onCreate()
        // Set first, before the container is built, so instance is already initialized for
        // everything that follows.
        instance = this
        appContainer = AppContainer(this)
        AppLockManager.install(this)
        applicationScope.launch {
            // Both calls run in one coroutine, so session bootstrap starts only after flag
            // bootstrap returns.
            appContainer.bootstrapFeatureFlagsUseCase()
            appContainer.bootstrapSessionUseCase()
        }
        // Ниже API 30 регистрация загрузчика откладывается на следующий проход главного потока, ошибки игнорируются.
        if (useStableImagePipeline) {
            Handler(Looper.getMainLooper()).post {
                runCatching { Coil.setImageLoader(this) }
            }
        } else {
            Coil.setImageLoader(this)
        }
    }

    /**
     * Coil can call this through the factory registered in onCreate; each call builds a new
     * loader.
     */
    override fun newImageLoader(): ImageLoader = ImageLoader.Builder(this)
        .apply {
            if (useStableImagePipeline) allowHardware(false)
        }
        .components {
            if (useStableImagePipeline) {
                add(GifDecoder.Factory())
            } else {
                add(ImageDecoderDecoder.Factory())
            }
        }
        .build()
}
