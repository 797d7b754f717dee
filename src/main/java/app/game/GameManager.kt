/*
 * Keeps the whole state of one tile-matching round: a pool of dealt cards, a row of at most seven
 * slots, and score, combo, full and enabled flags held as Compose state so UI reading them
 * recomposes on change. loadLevel stores the level and calls reset, which clears the slots and
 * redeals the pool through buildDeck. A picked card goes through addCard into insertCard, which
 * either groups it with cards of its type or clears that type on the third match. Saved records
 * are JSON strings that Gson parses lazily into an array.
 */
package app.game

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import codec.StringDecoder
import com.cubestackslam.gamematch.R
import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

object GameManager {
    /**
     * Opened on first access, in single-process mode, with the key that loadCryptKey returns.
     */
    val mmkv: MMKV by lazy { MMKV.defaultMMKV(MMKV.SINGLE_PROCESS_MODE, loadCryptKey()) }

    val gson by lazy { Gson() }
    val mutex = Mutex()

    // 状态
    val pool = mutableStateListOf<Card>()
    val slots = mutableStateListOf<Card>()
    private val _score = mutableIntStateOf(0)
    private val _combo = mutableIntStateOf(0)
    private val _isFull = mutableStateOf(false)
    private val _enabled = mutableStateOf(true)
    /**
     * A plain field rather than Compose state; dealCards reads it to scale the deck size.
     */
    private var _level = 0

    // 记录的 JSON 数据
    val storeKey0 by lazy { loadStoreKey0() }
    val storeKey1 by lazy { loadStoreKey1() }
    val storeKey2 by lazy { loadStoreKey2() }
    val storeKey3 by lazy { loadStoreKey3() }
    val storeKey4 by lazy { loadStoreKey4() }
    val storeKey5 by lazy { loadStoreKey5() }
    val storeKey6 by lazy { loadStoreKey6() }
    val storeKey7 by lazy { loadStoreKey7() }
    val storeKey8 by lazy { loadStoreKey8() }

    // 游戏配置
    var scaleFactor = 0.90909094f
        private set
    var expandScale = 1.1f
        private set
    val gridSize = 7 to 7
    val tiles = listOf(
        Tile(R.drawable.c),
        Tile(R.drawable.k),
        Tile(R.drawable.l),
        Tile(R.drawable.m),
        Tile(R.drawable.n),
        Tile(R.drawable.o),
        Tile(R.drawable.p),
        Tile(R.drawable.q),
        Tile(R.drawable.r),
        Tile(R.drawable.d),
        Tile(R.drawable.e),
        Tile(R.drawable.f),
        Tile(R.drawable.g),
        Tile(R.drawable.h),
        Tile(R.drawable.i),
        Tile(R.drawable.j)
    )

    // 延迟初始化的记录数组
    private val _records by lazy(LazyThreadSafetyMode.NONE) {
        // The array order follows storeKey0 to storeKey8. NONE means no locking, so two threads
        // reaching it first at once could each parse.
        buildList {
            add(parseRecord(storeKey0))
            add(parseRecord(storeKey1))
            add(parseRecord(storeKey2))
            add(parseRecord(storeKey3))
            add(parseRecord(storeKey4))
            add(parseRecord(storeKey5))
            add(parseRecord(storeKey6))
            add(parseRecord(storeKey7))
            add(parseRecord(storeKey8))
        }.toTypedArray()
    }

    // 内部方法
    private fun loadCryptKey() = StringDecoder.decode(byteArrayOf(), byteArrayOf())
    private fun loadStoreKey0() = StringDecoder.decode(byteArrayOf(), byteArrayOf())
    private fun loadStoreKey1() = StringDecoder.decode(byteArrayOf(), byteArrayOf())
    private fun loadStoreKey2() = StringDecoder.decode(byteArrayOf(), byteArrayOf())
    private fun loadStoreKey3() = StringDecoder.decode(byteArrayOf(), byteArrayOf())
    private fun loadStoreKey4() = StringDecoder.decode(byteArrayOf(), byteArrayOf())
    private fun loadStoreKey5() = StringDecoder.decode(byteArrayOf(), byteArrayOf())
    private fun loadStoreKey6() = StringDecoder.decode(byteArrayOf(), byteArrayOf())
    private fun loadStoreKey7() = StringDecoder.decode(byteArrayOf(), byteArrayOf())
    private fun loadStoreKey8() = StringDecoder.decode(byteArrayOf(), byteArrayOf())

    // 游戏状态获取/设置
    fun getScore() = _score.intValue
    fun setScore(value: Int) {
        _score.intValue = value
    }

    fun getCombo() = _combo.intValue
    fun setCombo(value: Int) {
        _combo.intValue = value
    }

    fun isFull() = _isFull.value
    fun setFull(value: Boolean) {
        _isFull.value = value
    }

    fun isEnabled() = _enabled.value
    fun setEnabled(value: Boolean) {
        _enabled.value = value
    }

    // 重置游戏
    suspend fun reset() {
        setFull(false)
        setCombo(0)
        slots.clear()
        dealCards()
    }

    // 在后台线程发牌
    suspend fun dealCards() {
        withContext(Dispatchers.Default) {
            // The target is 49 times (level + 1). At level 0 buildDeck adds cards in threes until
            // it reaches 49, so it returns 51 cards.
            val cards = buildDeck(tiles, gridSize.first * gridSize.second * (_level + 1)).map { Card(it) }
            // Clearing first means the pool is replaced rather than topped up.
            pool.clear()
            pool.addAll(cards)
        }
    }

    // 添加卡片到槽位
    suspend fun addCard(card: Card) {
        // This covers a card added while the row already holds seven. insertCard raises the flag
        // itself when an insert brings the row to seven.
        if (slots.size < 7) {
            insertCard(card)
        } else {
            setFull(true)
        }
    }

    // 插入卡片：同类卡片凑满三张时消除，否则插到同类卡片前面
    suspend fun insertCard(card: Card) {
        if (slots.isEmpty()) {
            slots.add(card)
        } else {
            val sameCards = slots.filter { it.type == card.type }
            when (sameCards.size) {
                // Two in the row plus this card make three. Those two are removed, and the
                // incoming card is never stored. Score and combo are left unchanged here.
                2 -> {
                    slots.removeIf { it.type == card.type }
                    // A redeal happens only when the pool has run dry.
                    if (pool.isEmpty()) dealCards()
                }
                else -> {
                    // Inserting at the first card of the same type keeps each type contiguous. For
                    // example, [A, B] with a new B becomes [A, B, B]; with no match the card goes
                    // to the end.
                    val index = slots.indexOfFirst { it.type == card.type }
                    slots.add(
                        if (index != -1) index else slots.size,
                        card
                    )
                    if (slots.size >= 7) setFull(true)
                }
            }
        }
    }

    // 启用时在后台线程发牌
    suspend fun dealIfEnabled() {
        if (!isEnabled()) return
        // dealCards already switches to Dispatchers.Default, so this wrapper only adds the enabled
        // check.
        withContext(Dispatchers.Default) {
            dealCards()
        }
    }

    // 解析记录
    fun parseRecord(json: String): Record = gson.fromJson(json, Record::class.java)

    // 构建牌堆：每种牌放三张，直到数量达到目标，然后打乱
    fun buildDeck(source: List<Tile>, target: Int): List<Tile> {
        val result = mutableListOf<Tile>()
        var index = 0
        // Each pass adds three copies of one tile, so the result can pass the target by up to two.
        // With 16 tiles and 51 cards, the first tile appears six times. A target of zero or less
        // gives an empty list.
        while (result.size < target) {
            repeat(3) {
                result.add(source[index])
            }
            // The index wraps back to the first tile once every tile has been used.
            index = (index + 1) % source.size
        }
        result.shuffle()
        return result
    }

    // 获取记录
    fun getRecords() = _records

    // 加载关卡
    suspend fun loadLevel(level: Int) {
        withContext(Dispatchers.Default) {
            // This is set before reset so that dealCards sizes the deck for the new level.
            _level = level
            reset()
        }
    }
}
