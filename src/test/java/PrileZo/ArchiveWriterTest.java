package PrileZo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ArchiveWriter: create, append, list, extract, encrypt, as its callers use it. */
class ArchiveWriterTest {
    static final String TEXT = "zip me ".repeat(400);
    @TempDir Path dir;
    Path folder;

    @BeforeEach
    void folder() throws Exception {
        folder = dir.resolve("folder");
        Files.createDirectories(folder.resolve("sub"));
        Files.writeString(folder.resolve("a.txt"), TEXT);
        Files.writeString(folder.resolve("sub/b.txt"), "bee");
    }

    ArchiveWriter writer(ZipEventListener listener, String archive) throws Exception {
        ArchiveWriter writer = new ArchiveWriter(listener, null);
        writer.setArchiveFile(archive);
        return writer;
    }

    String read(ZipFile zip, String name) throws Exception {
        return new String(zip.getInputStream(zip.getEntry(name)).readAllBytes());
    }

    /** Records prompts and warnings; answers each prompt with the next password. */
    static class Listener implements ZipEventListener {
        final List<String> answers = new ArrayList<>();
        final List<String> heard = new ArrayList<>();

        Listener(String... answers) {
            Collections.addAll(this.answers, answers);
        }

        public void passwordPrompt(int index, String[] value) {
            heard.add("prompt " + index);
            value[0] = answers.isEmpty() ? "" : answers.remove(0);
        }

        public void warning(String message, int code, int index, String name, boolean skipped) {
            heard.add(code + " " + name);
        }
    }

    @Test
    void createsArchiveOfFolderWithCommentThatTheJdkOpens() throws Exception {
        String archive = dir.resolve("out.zip").toString();
        ArchiveWriter writer = writer(null, archive);
        writer.includeFiles(folder.toString());
        writer.setArchiveComment("made here");
        writer.config("Files.CompressionLevel[3]=0");
        writer.saveArchive();
        try (ZipFile zip = new ZipFile(archive)) {
            assertEquals("made here", zip.getComment());
            assertEquals(List.of("folder/", "folder/a.txt", "folder/sub/", "folder/sub/b.txt"),
                    Collections.list(zip.entries()).stream().map(e -> e.getName()).toList());
            assertEquals(java.util.zip.ZipEntry.DEFLATED, zip.getEntry("folder/a.txt").getMethod());
            assertEquals(java.util.zip.ZipEntry.STORED, zip.getEntry("folder/sub/b.txt").getMethod());
            assertEquals(TEXT, read(zip, "folder/a.txt"));
            assertEquals("bee", read(zip, "folder/sub/b.txt"));
        }
    }

    @Test
    void writesZip64ToAStreamAndBzip2ToAFile() throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        ArchiveWriter writer = new ArchiveWriter(null, null);
        writer.setOutputStream(stream);
        writer.includeFiles(folder.resolve("a.txt").toString());
        writer.config("forceZip64Format=true");
        writer.saveArchive();
        Path copy = Files.write(dir.resolve("stream.zip"), stream.toByteArray());
        try (ZipFile zip = new ZipFile(copy.toFile())) {
            assertEquals(TEXT, read(zip, "a.txt"));
        }
        assertTrue(new String(stream.toByteArray(), "ISO-8859-1").contains("PK\u0006\u0006"), "Zip64 end record");

        String archive = dir.resolve("bz.zip").toString();
        writer = writer(null, archive);
        writer.includeFiles(folder.resolve("a.txt").toString());
        writer.setCompressionMethod(2);
        writer.saveArchive();
        try (org.apache.commons.compress.archivers.zip.ZipFile zip =
                org.apache.commons.compress.archivers.zip.ZipFile.builder().setFile(archive).get()) {
            var entry = zip.getEntry("a.txt");
            assertEquals(12, entry.getMethod());
            assertEquals(TEXT, new String(zip.getInputStream(entry).readAllBytes()));
        }
    }

    @Test
    void secondSaveAppendsWhenTheArchiveIsLeftOpen() throws Exception {
        String archive = dir.resolve("append.zip").toString();
        ArchiveWriter writer = writer(null, archive);
        writer.setCloseArchiveAfterCompress(false);
        writer.includeFiles(folder.resolve("a.txt").toString());
        writer.saveArchive();
        writer.includeFiles(folder.resolve("sub/b.txt").toString());
        writer.setCloseArchiveAfterCompress(true);
        writer.saveArchive();
        try (ZipFile zip = new ZipFile(archive)) {
            assertEquals(2, zip.size());
            assertEquals(TEXT, read(zip, "a.txt"));
            assertEquals("bee", read(zip, "b.txt"));
        }
    }

    @Test
    void anAppendedEntryIsCompressedByTheMethodItsHeaderNames() throws Exception {
        String archive = dir.resolve("mixed.zip").toString();
        ArchiveWriter writer = writer(null, archive);
        writer.setCloseArchiveAfterCompress(false);
        writer.includeFiles(folder.resolve("a.txt").toString());
        writer.saveArchive();
        writer.setCompressionMethod(2);
        writer.includeFiles(folder.resolve("sub/b.txt").toString());
        writer.setCloseArchiveAfterCompress(true);
        writer.saveArchive();
        try (org.apache.commons.compress.archivers.zip.ZipFile zip =
                org.apache.commons.compress.archivers.zip.ZipFile.builder().setFile(archive).get()) {
            assertEquals(8, zip.getEntry("a.txt").getMethod());
            var entry = zip.getEntry("b.txt");
            assertEquals(12, entry.getMethod());
            assertEquals("bee", new String(zip.getInputStream(entry).readAllBytes()));
        }
    }

    @Test
    void writesToTheProgressEventWithAHashOfEachEntry() throws Exception {
        ByteArrayOutputStream events = new ByteArrayOutputStream();
        ArchiveWriter writer = new ArchiveWriter(new ZipEventListener() {
            public void passwordPrompt(int index, String[] value) {}

            public void progress(byte[] data, int length, String file, long processed) {
                if (data != null) events.write(data, 0, length);
            }
        }, null);
        writer.setWriteToProgressEvent(true);
        writer.config("HashAlgorithm=SHA256");
        writer.includeFiles(folder.resolve("sub/b.txt").toString());
        writer.saveArchive();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(events.toByteArray()))) {
            assertEquals("b.txt", zip.getNextEntry().getName());
            assertEquals("bee", new String(zip.readAllBytes()));
        }
        assertEquals(CharSetUtil.toHex(java.security.MessageDigest.getInstance("SHA-256").digest("bee".getBytes())), writer.config("Files.FileHash[0]"));
    }

    @Test
    void listsFromAStreamOrBytesAndExtractsTheSelectedFolder() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new java.util.zip.ZipEntry("top.txt"));
            zip.write("top".getBytes());
            zip.putNextEntry(new java.util.zip.ZipEntry("docs/"));
            zip.putNextEntry(new java.util.zip.ZipEntry("docs/readme.txt"));
            zip.write(TEXT.getBytes());
        }
        ArchiveWriter reader = new ArchiveWriter(null, null);
        reader.setInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        reader.openArchive();
        assertEquals(3, reader.getFileEntries().size());

        reader = new ArchiveWriter(null, null);
        reader.setArchiveData(bytes.toByteArray());
        reader.openArchive();
        ArchiveFileEntry docs = (ArchiveFileEntry) reader.getFileEntries().get(1);
        ArchiveFileEntry readme = (ArchiveFileEntry) reader.getFileEntries().get(2);
        assertEquals(16, docs.getAttributes() & 16);
        assertEquals("docs/readme.txt", readme.getEntryName());
        assertEquals(TEXT.length(), readme.getSize());
        assertTrue(readme.getCompressedSize() < readme.getSize());
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(TEXT.getBytes());
        assertEquals(crc.getValue(), readme.getCrc());
        assertTrue(readme.getModifiedDate().startsWith(String.valueOf(java.time.Year.now())));

        reader.setExtractPath(dir.resolve("out").toString());
        reader.extract("docs/");
        assertEquals(TEXT, Files.readString(dir.resolve("out/docs/readme.txt")));
        assertFalse(Files.exists(dir.resolve("out/top.txt")));
    }

    @Test
    void extractionRefusesNamesThatLeaveTheFolderAndDamagedData() throws Exception {
        Path archive = dir.resolve("evil.zip");
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update("data".getBytes());
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(archive))) {
            zip.setMethod(ZipOutputStream.STORED);
            for (String name : new String[] {"../escaped.txt", "in/../../escaped/", "fine.txt"}) {
                java.util.zip.ZipEntry entry = new java.util.zip.ZipEntry(name);
                entry.setSize(name.endsWith("/") ? 0 : 4);
                entry.setCrc(name.endsWith("/") ? 0 : crc.getValue());
                zip.putNextEntry(entry);
                if (!name.endsWith("/")) zip.write("data".getBytes());
            }
        }
        Listener listener = new Listener();
        ArchiveWriter reader = writer(listener, archive.toString());
        Path into = Files.createDirectories(dir.resolve("into"));
        reader.setExtractPath(into.toString());
        reader.extractAll();
        assertEquals(List.of("136 ../escaped.txt", "136 in/../../escaped/"), listener.heard);
        assertFalse(Files.exists(dir.resolve("escaped.txt")));
        assertFalse(Files.exists(dir.resolve("escaped")));
        assertEquals("data", Files.readString(into.resolve("fine.txt")));

        byte[] damaged = Files.readAllBytes(archive);
        String text = new String(damaged, "ISO-8859-1");
        damaged[text.indexOf("fine.txt") + 8] = 'D';
        ArchiveWriter damagedReader = new ArchiveWriter(null, null);
        damagedReader.setArchiveData(damaged);
        damagedReader.setExtractPath(dir.resolve("damaged").toString());
        KeyStoreException error = assertThrows(KeyStoreException.class, () -> damagedReader.extract("fine.txt"));
        assertEquals(104, error.getCode());
        assertTrue(error.getMessage().contains("CRC"), error.getMessage());
    }

    @Test
    void encryptedArchivesOpenWithZip4jAndWithThePassword() throws Exception {
        for (int keySize : new int[] {0, 256}) {
            String archive = dir.resolve("secret" + keySize + ".zip").toString();
            ArchiveWriter writer = writer(null, archive);
            writer.includeFiles(folder.resolve("a.txt").toString());
            writer.setPassword("s3cret");
            writer.setKeySize(keySize);
            writer.saveArchive();

            net.lingala.zip4j.ZipFile zip4j = new net.lingala.zip4j.ZipFile(archive, "s3cret".toCharArray());
            assertEquals(keySize == 0 ? EncryptionMethod.ZIP_STANDARD : EncryptionMethod.AES,
                    zip4j.getFileHeaders().get(0).getEncryptionMethod());
            zip4j.extractAll(dir.resolve("zip4j" + keySize).toString());
            assertEquals(TEXT, Files.readString(dir.resolve("zip4j" + keySize + "/a.txt")));

            ArchiveWriter reader = writer(null, archive);
            reader.setPassword("s3cret");
            reader.setExtractPath(dir.resolve("own" + keySize).toString());
            reader.extractAll();
            assertEquals(keySize, ((ArchiveFileEntry) reader.getFileEntries().get(0)).getEncryptionStrength());
            assertEquals(TEXT, Files.readString(dir.resolve("own" + keySize + "/a.txt")));
        }
    }

    @Test
    void traditionalEncryptionToAStreamOpensWithThePassword() throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        ArchiveWriter writer = new ArchiveWriter(null, null);
        writer.setOutputStream(stream);
        writer.config("EnableStreamingEncryption=true");
        writer.includeFiles(folder.resolve("a.txt").toString());
        writer.setPassword("s3cret");
        writer.saveArchive();
        ArchiveWriter reader = new ArchiveWriter(null, null);
        reader.setArchiveData(stream.toByteArray());
        reader.setPassword("s3cret");
        reader.setExtractPath(dir.resolve("s").toString());
        reader.extractAll();
        assertEquals(TEXT, Files.readString(dir.resolve("s/a.txt")));
    }

    @Test
    void aWrongPasswordIsRefusedAndAskedForAgain() throws Exception {
        File archive = dir.resolve("zip4j.zip").toFile();
        ZipParameters parameters = new ZipParameters();
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(EncryptionMethod.AES);
        new net.lingala.zip4j.ZipFile(archive, "right".toCharArray()).addFile(folder.resolve("a.txt").toFile(), parameters);

        ArchiveWriter reader = writer(null, archive.getPath());
        reader.setPassword("wrong");
        assertEquals("false", reader.config("VerifyPassword"));
        reader.setPassword("right");
        assertEquals("true", reader.config("VerifyPassword"));

        Listener listener = new Listener("still wrong", "right");
        reader = writer(listener, archive.getPath());
        reader.setPassword("wrong");
        reader.setExtractPath(dir.resolve("x").toString());
        reader.extractAll();
        assertEquals(List.of("prompt 0", "prompt 0"), listener.heard);
        assertEquals(TEXT, Files.readString(dir.resolve("x/a.txt")));

        ArchiveWriter giveUp = writer(new Listener(), archive.getPath());
        giveUp.setExtractPath(dir.resolve("y").toString());
        assertEquals(105, assertThrows(KeyStoreException.class, giveUp::extractAll).getCode());
    }

    @Test
    void ppmdIsRefusedBeforeTheArchiveIsCreated() throws Exception {
        String archive = dir.resolve("ppmd.zip").toString();
        ArchiveWriter writer = writer(null, archive);
        writer.includeFiles(folder.toString());
        writer.setCompressionMethod(1);
        KeyStoreException error = assertThrows(KeyStoreException.class, writer::saveArchive);
        assertTrue(error.getMessage().contains("PPMd"));
        assertFalse(new File(archive).exists());
    }

    @Test
    void configGetOfAnEntryOutOfRangeReturnsEmpty() throws Exception {
        ArchiveWriter writer = writer(null, dir.resolve("c.zip").toString());
        writer.includeFiles(folder.resolve("a.txt").toString());
        writer.config("Files.CompressionLevel[0]=3");
        assertEquals("3", writer.config("Files.CompressionLevel[0]"));
        assertEquals("", writer.config("Files.CompressionLevel[5]"));
        assertEquals("", writer.config("Files.Salt[5]"));
    }
}
