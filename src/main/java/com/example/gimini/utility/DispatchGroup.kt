package com.example.gimini.utility

import android.os.Handler
import android.os.Looper

/**
 * Counts pending tasks: enter() before each one, leave() when it has answered. The blocks given
 * to notify() run once, on the main thread, as soon as every task has left (at once when none is
 * pending). The group can then be reused for another batch.
 */
class DispatchGroup {

    private var count = 0
    private val blocks = ArrayList<() -> Unit>()
    private val handler = Handler(Looper.getMainLooper())

    @Synchronized
    fun enter() {
        count++
    }

    @Synchronized
    fun leave() {
        if (count > 0) count--
        if (count == 0) runBlocks()
    }

    @Synchronized
    fun notify(block: () -> Unit) {
        blocks.add(block)
        if (count == 0) runBlocks()
    }

    private fun runBlocks() {
        val ready = ArrayList(blocks)
        blocks.clear()
        for (block in ready) handler.post(block)
    }
}
