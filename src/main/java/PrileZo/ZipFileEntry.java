package PrileZo;

/**
 * An entry of ArchiveWriter's files.
 */
public class ZipFileEntry extends ArchiveFileEntry {
}
