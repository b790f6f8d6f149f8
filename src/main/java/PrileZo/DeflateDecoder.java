package PrileZo;

/**
 * The inflater ContentDecoder uses when it does not stream; the same work as StreamingInflater.
 */
class DeflateDecoder extends StreamingInflater {
}
