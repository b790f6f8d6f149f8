package PrileZo;

/**
 * Base of the in-memory byte buffers.
 */
abstract class BufferBase {
}
