package PrileZo;

import java.util.zip.CRC32;

/**
 * The zip CRC-32 of entry data.
 */
public class Crc32Checksum extends CRC32 {
}
