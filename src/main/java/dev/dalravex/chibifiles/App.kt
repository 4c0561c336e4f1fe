package dev.dalravex.chibifiles

import android.app.Application
import android.content.res.Configuration
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.decode.VideoFrameDecoder
import coil.disk.DiskCache
import coil.memory.MemoryCache

class App : Application(), ImageLoaderFactory, androidx.work.Configuration.Provider {
    // WorkManager starts on demand from this (no merged manifest brings its startup initializer).
    override val workManagerConfiguration get() = androidx.work.Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        T.init(this)
        CrashLog.install(this)
        // Startup steps are wrapped in runCatching so a failing step cannot stop the app from
        // starting.
        runCatching { ApkExport.cleanup(this) }  // clean up leftover exports
        PartJournal.init(filesDir)            // start file journal
        // load cached places synchronously before anything else
        runCatching { ServerHub.loadCached(this) }
        // This class exists only under Robolectric, and there the network refresh is skipped.
        val robo = runCatching { Class.forName("org.robolectric.Robolectric") }.isSuccess
        if (!robo) runCatching { ServerHub.refresh(this) }  // fetch places from the server
        // cancel stale operations left over from a previous process, only when
        // pending parts or running ops exist; skipped on Robolectric
        if ((PartJournal.hasPending() || RunningOps.hasAny(this)) && !robo)
            runCatching { FileOpWorker.cancelStale(this) }
        // clean up journal leftovers once; a failure counts as 0 cleaned
        PartJournal.lastCleaned = runCatching { PartJournal.cleanup() }.getOrDefault(0)
        // background clean of .part leftovers
        if (!robo) runCatching { FileOpWorker.scheduleAutoclean(this) }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        UiLocale.reset()
    }

    override fun newImageLoader(): ImageLoader = ImageLoader.Builder(this)
        .components {
            // This factory lets Coil decode frames from video files as images.
            add(VideoFrameDecoder.Factory())
        }
        .memoryCache { MemoryCache.Builder(this).maxSizePercent(0.15).build() }
        .diskCache {
            // extracted video frames on disk
            DiskCache.Builder().directory(cacheDir.resolve("coil_video")).maxSizeBytes(64L * 1024 * 1024).build()
        }
        .crossfade(true)
        .build()
}
