package app.game

// 牌面：显示的图片资源
class Tile(val image: Int)
