/*
 * Tests call the GameManager object itself, so state carries from one test to the next, and most
 * tests begin with loadLevel. They cover deal sizes, slot grouping and clearing, the seven-slot
 * limit, reset, deck building and record parsing.
 */
package app.game

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class GameManagerTest {
    private val game = GameManager

    @Test
    fun dealing() = runBlocking {
        game.loadLevel(1)
        assertEquals(99, game.pool.size)
        // Every type count must be a multiple of three so that the board can be cleared in
        // triples.
        assertTrue(game.pool.groupingBy { it.type }.eachCount().values.all { it % 3 == 0 })
        game.loadLevel(0)
        game.pool.clear()
        game.setEnabled(false)
        game.dealIfEnabled()
        assertTrue(game.pool.isEmpty())
        game.setEnabled(true)
        game.dealIfEnabled()
        assertEquals(51, game.pool.size)
        game.pool.clear()
        // Three of a kind are expected to clear from the slots, and because the pool was emptied
        // first, a fresh 51-card deal is expected.
        repeat(3) { game.addCard(Card(game.tiles[0])) }
        assertTrue(game.slots.isEmpty())
        assertEquals(51, game.pool.size)
    }

    @Test
    fun slotRules() = runBlocking {
        game.loadLevel(0)
        val (a, b) = game.tiles
        game.addCard(Card(a))
        game.addCard(Card(b))
        // The second a is expected to sit beside the first one, ahead of b.
        game.addCard(Card(a))
        assertEquals(listOf(a, a, b), game.slots.map { it.type })
        game.addCard(Card(a))
        assertEquals(listOf(b), game.slots.map { it.type })
        // Six more distinct tiles plus b make seven slots, which is the full count.
        game.tiles.subList(2, 8).forEach { game.addCard(Card(it)) }
        assertTrue(game.isFull())
        game.addCard(Card(a))
        assertEquals(7, game.slots.size)
    }

    @Test
    fun reset() = runBlocking {
        game.loadLevel(0)
        game.addCard(Card(game.tiles[0]))
        game.setFull(true)
        game.setCombo(2)
        game.pool.clear()
        game.reset()
        assertTrue(game.slots.isEmpty())
        assertFalse(game.isFull())
        assertEquals(0, game.getCombo())
        assertEquals(51, game.pool.size)
    }

    @Test
    fun buildDeck() {
        val (a, b, c) = game.tiles
        // A request for ten cards is expected to become twelve cards, which is four triples, with
        // the extra triple going to the first type.
        val deck = game.buildDeck(listOf(a, b, c), 10)
        assertEquals(mapOf(a to 6, b to 3, c to 3), deck.groupingBy { it }.eachCount())
    }

    @Test
    fun parseRecord() {
        assertNotNull(game.parseRecord("{}"))
    }
}
