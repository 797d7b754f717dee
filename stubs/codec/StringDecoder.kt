// Stand-in for the project's hidden-string decoder: it decodes nothing and hands the bytes back as a String.
package codec

object StringDecoder {
    fun decode(data: ByteArray, key: ByteArray) = String(data)
}
