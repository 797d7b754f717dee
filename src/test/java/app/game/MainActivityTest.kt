/*
 * Runs MainActivity under Robolectric and finds the reset button, slot bar and board by their
 * child positions. It waits for the coroutine redraws before checking card counts after start,
 * after a tap and after a reset.
 */
package app.game

import android.os.Looper
import android.view.ViewGroup
import android.widget.LinearLayout
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Idles the main looper up to 200 times, 20 ms apart, and returns as soon as done holds. It
     * never fails by itself; the assertions that follow do.
     */
    private fun settle(done: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
    }

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as LinearLayout
        val bar = root.getChildAt(1) as ViewGroup
        val board = root.getChildAt(2) as ViewGroup
        settle { board.childCount == 51 }
        assertEquals(51, board.childCount)
        // The store that GameManager holds must be the same one that MMKV.initialize created in
        // onCreate.
        assertSame(MMKV.defaultMMKV(MMKV.SINGLE_PROCESS_MODE, null), GameManager.mmkv)

        board.getChildAt(0).performClick()
        settle { bar.childCount == 1 }
        assertEquals(50, board.childCount)
        assertEquals(1, bar.childCount)

        root.getChildAt(0).performClick()
        settle { board.childCount == 51 }
        assertEquals(0, bar.childCount)
        assertEquals(51, board.childCount)
    }
}
