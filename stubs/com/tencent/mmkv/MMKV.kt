// Stand-in for MMKV (com.tencent:mmkv), whose native library loads on Android devices only: one default store.
package com.tencent.mmkv

import android.content.Context

class MMKV private constructor() {
    companion object {
        const val SINGLE_PROCESS_MODE = 1
        private var defaultStore: MMKV? = null

        fun initialize(context: Context) {
            if (defaultStore == null) defaultStore = MMKV()
        }

        fun defaultMMKV(mode: Int, cryptKey: String?) = checkNotNull(defaultStore) { "MMKV.initialize was not called" }
    }
}
