package image

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

object ImageOptions {
    /** Images the app draws itself: kept as drawn (the view scales them), not cached on disk. */
    fun defaultOptions(): RequestOptions =
        RequestOptions().dontTransform().diskCacheStrategy(DiskCacheStrategy.NONE)
}
