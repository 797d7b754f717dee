/*
 * Shows the game as a vertical stack of a reset button, a bar of slot images and a grid of pool
 * images, all drawn from GameManager state. Coroutines on MainScope load level 0, reset the game,
 * or move a tapped card into the slots, and each one redraws through show when it finishes;
 * onDestroy cancels them all.
 */
package app.game

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

class MainActivity : Activity() {
    private val scope = MainScope()
    private lateinit var bar: LinearLayout
    private lateinit var board: GridLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before any GameManager call, because MMKV.defaultMMKV fails until initialize
        // has run.
        MMKV.initialize(this)
        bar = LinearLayout(this)
        board = GridLayout(this).apply { columnCount = GameManager.gridSize.first }
        val reset = Button(this).apply {
            text = "Reset"
            setOnClickListener { scope.launch { GameManager.reset(); show() } }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(reset)
            addView(bar)
            addView(board)
        })
        scope.launch { GameManager.loadLevel(0); show() }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    // 显示槽位和牌面
    private fun show() {
        bar.removeAllViews()
        GameManager.slots.forEach { bar.addView(image(it)) }
        board.removeAllViews()
        // Each listener captures its own Card, and Card has no equals, so pick removes exactly
        // that instance.
        GameManager.pool.forEach { card -> board.addView(image(card).apply { setOnClickListener { pick(card) } }) }
    }

    private fun image(card: Card) = ImageView(this).apply { setImageResource(card.type.image) }

    // 点击牌面：未满时把卡片从牌堆移入槽位
    private fun pick(card: Card) = scope.launch {
        GameManager.mutex.withLock {
            // If the card has already left the pool, for example after a second tap before the
            // redraw, remove returns false and the coroutine ends without redrawing.
            if (GameManager.isFull() || !GameManager.pool.remove(card)) return@launch
            GameManager.addCard(card)
        }
        show()
    }
}
