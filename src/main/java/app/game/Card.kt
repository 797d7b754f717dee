package app.game

// 卡片：每张都是独立的一张，类型即其牌面
class Card(val type: Tile)
