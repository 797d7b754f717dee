package app.game

// 记录：由 Gson 从 JSON 解析
class Record
