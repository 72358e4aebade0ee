/*
 * Reads and writes the per-file encryption metadata in two layouts: a sector-aligned trailer after
 * the file content ("DDAF", here called ME) and a block at the start of the file made of PEHeader,
 * PEData and the ACE buffer (PE). read tries the PE layout first and falls back to the trailer. A
 * successful read fills the ACE list, sector size, algorithm, block size, original size and
 * trailer or user-data offset. writeToFile chooses writePE or writeME from the
 * permanent-encryption flag. The ACE list is the shared state behind both size calculations and
 * both writers. Every multi-byte field passes through BigToLittleEndian on both write and read.
 */
package com.pridefen.uem.encryption.crypto.metadata;

import android.content.Context;

import com.pridefen.uem.encryption.application.EncryptionApplication;
import com.pridefen.uem.encryption.crypto.engine.CpUtils;
import com.pridefen.uem.encryption.crypto.engine.CryptUser;
import com.pridefen.uem.encryption.crypto.engine.EncryptionMode;
import com.pridefen.uem.encryption.crypto.utils.BigToLittleEndian;
import com.pridefen.uem.encryption.exceptions.ESOperationException;
import com.pridefen.uem.encryption.item.ConflictItem;
import com.pridefen.uem.encryption.log.Log;
import com.pridefen.uem.encryption.utils.OutputStreamManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;

/*
 * ME metadata layout (written at the end of the file):
 * "DDAF"        - 4 bytes - magic (hex 44 44 41 46)
 * "1"           - 1 byte  - version
 * "1"           - 2 bytes - compatibility version
 * "34"          - 2 bytes - header size
 * metadata size - 4 bytes
 * eof           - 8 bytes - original file size
 * algorithm     - 1 byte  - 1 or 3
 * "sectorsize"  - 2 bytes
 * "0... "       - 4 bytes - reserved
 * "0... "       - 4 bytes - reserved
 * "512"         - 2 bytes - cryption block size
 * aces count    - 2 bytes
 * "1...N"       - N bytes of aces metadata
 *
 */

public class CryptionMetadata {

    // array that showed allowed sector sizes
    private static int[] sectorSize = new int[] { 512, 1024, 2048, 4096 };
    // size of metadata trailer
    private static int trailerSize = 34;
    /**
     * Length of each four-character magic ("DDAF", "PEHV", "VHMD"); checkMagicNumber reads exactly
     * these four bytes and does not check the array length itself.
     */
    protected static final int MAGIC_SIZE = 4;
    /**
     * Version of metadata format
     * 
     */
    protected short nVersion1;

    /**
     * This class represents trailer of metadata
     * 
     */
    class Trailer {
        /**
         * "DDAF"
         */
        private byte[] MagicNumber = new byte[MAGIC_SIZE];

        /**
         * "1" - 1 byte - version of metadata format
         */
        short Version1;

        /**
         * "1" - 2 bytes - compatibility version
         */
        private int Version2;

        /**
         * 2 bytes - header size
         */
        private int HeaderSize;

        /**
         * trailer (metadata & trailer) size
         */
        private long trailerSize;

        /**
         * End of file (Size of the file ) - 8 bytes
         */
        private long Eof;

        /**
         * cryption algorithm - 1 byte, 1 or 3
         */
        private short CryptionAlgorithm;

        /**
         * sectorSize - 2 bytes - size of disk sector, one of the allowed sector sizes
         */
        private int SectorSize;

        /**
         * Read from the trailer but not kept in the instance; writeME always writes zero in both
         * reserved slots.
         */
        public long Reserved1;
        public long Reserved2;

        /**
         * readME accepts the trailer only when the compatibility version is at least 1 and this
         * value equals CryptUser.DP_CP_CRYPTION_BLOCK_SIZE.
         */
        private int CryptionBlockSize;
    }

    /**
     * Access-control entries of the file; an empty list after a read means the file is treated as
     * unencrypted.
     */
    private ArrayList<FileAce> fileAces = new ArrayList<FileAce>();

    /**
     * Set from the trailer or the PEData block when a read is accepted, and written back unchanged
     * by both writers.
     */
    private int nCryptionBlockSize = CryptUser.DP_CP_CRYPTION_BLOCK_SIZE;

    /**
     * Validated on read to be either the AES or the 3DES constant; the setter does not check the
     * value.
     */
    private short nCryptionAlgorithm = CryptUser.DP_CP_ALGORITHM_AES;

    /**
     * if true then PE metadata is used
     */
    private boolean isPermanentEncryption = false;

    /**
     * Offset where user file data starts in PE file
     */
    private long userFileOffset;
    /**
     * Byte offset where the ME metadata begins (file size minus the metadata size field); stays 0
     * for a file without metadata.
     */
    private long trailerOffset = 0;

    // size of sector, default 512
    private int nSectorSize = sectorSize[0];

    /**
     * Set from the trailer's first version byte on a successful ME read: any value above 0 turns
     * the mode on.
     */
    private boolean bCounterCryptionMode;
    /**
     * Size of the plaintext content; when no metadata or no ACEs are found it equals the file
     * length on disk.
     */
    protected long fileOriginalSize = 0;

    public CryptionMetadata() {
    }

    /**
     * Sums the byte sizes of all ACEs; returns 0 for an empty list, which the size calculations
     * and writers then use as is.
     */
    public int calculateACLsSize() {
        int aceBufferSize = 0;
        for (FileAce ace : fileAces) {
            aceBufferSize += ace.getSizeInBytes();
        }
        return aceBufferSize;
    }

    /**
     * Get size of PE metadata to write with align
     *
     * @return metadata size with align
     */
    public int calculatePEMetadataSizeAligned() {
        // The header is 27 bytes and PEData is 31, so with 120 ACE bytes the unaligned size is
        // 178.
        int metadataSize = PEHeader.getHeaderSize() + PEData.getSizeInBytes() + calculateACLsSize();
        // Rounds up to the next multiple of the current sector size: 178 with 512-byte sectors
        // becomes 512, and 600 becomes 1024; an exact multiple stays unchanged.
        if (metadataSize % nSectorSize != 0)
            metadataSize += nSectorSize - metadataSize % nSectorSize;
        return metadataSize;
    }

    public byte[] getACLsAsBytesToWrite() {
        // The buffer is sized exactly to the ACE total, so each ACE's getAsBytesToWrite must
        // return getSizeInBytes bytes or the put will overflow.
        ByteBuffer aclBuffer = ByteBuffer.allocate(calculateACLsSize());
        for (FileAce ace : fileAces) {
            aclBuffer.put(ace.getAsBytesToWrite());
        }
        return aclBuffer.array();
    }

    /**
     * write metadata to given file
     *
     * @param path - path of file
     * @return true when metadata was written successfully
     */
    public boolean writeToFile(String path) {
        // Both argument checks throw before any stream is opened; every later failure is caught
        // below and turns into a false result.
        if (path == null)
            throw new IllegalArgumentException(" path can not be empty");
        File file = new File(path);
        if (!file.exists())
            throw new IllegalArgumentException(" path point to not existent file, error");
        boolean result = false;
        OutputStreamManager streamManager = null;
        try {
            Context context = EncryptionApplication.getAppContext();
            // The manager is built from the application context plus a flag that is true only for
            // the trailer layout.
            streamManager = new OutputStreamManager(context, !isPermanentEncryption());
            FileOutputStream fileOutputStream = streamManager.getWritableStreamFromPath(path);
            // The permanent-encryption flag must be set before this call, since it alone decides
            // whether the header block or the trailer is written.
            result = isPermanentEncryption() ? writePE(fileOutputStream) : writeME(fileOutputStream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Descriptors are released whether writing succeeded, returned false or threw.
            if (streamManager != null) {
                streamManager.closeDescriptors();
            }
        }
        return result;
    }

    /**
     * save original file size
     *
     * @param fileOriginalSize file original size, can not be less than 0
     */
    public void setFileOriginalSize(long fileOriginalSize) {
        // Zero is accepted; writeME then places the trailer at offset 0.
        if (fileOriginalSize < 0)
            throw new IllegalArgumentException("file original size can not be less than 0");
        this.fileOriginalSize = fileOriginalSize;
    }

    public EncryptionMode getEncryptionMode() {
        // Without ACEs the file counts as unencrypted, so no mode is reported regardless of the PE
        // flag.
        if (fileAces == null || fileAces.size() == 0) {
            return null;
        }
        return isPermanentEncryption() ? EncryptionMode.Permanent : EncryptionMode.Mobile;
    }

    protected boolean checkMagicNumber(byte[] bytes) {
        // Compares the first four bytes with "DDAF"; callers must pass at least MAGIC_SIZE bytes.
        if (bytes[0] == 'D' && bytes[1] ==
                'D' && bytes[2] ==
                'A' && bytes[3] == 'F') {
            return true;
        } else return false;
    }

    /**
     * Checks for "PEHV", the magic at offset 0 of a PE file; null or short input gives false
     * instead of throwing.
     */
    protected boolean checkPEHeaderMagicNumber(byte[] bytes) {
        if (bytes == null) {
            return false;
        }
        if (bytes.length < MAGIC_SIZE) {
            return false;
        }
        if (bytes[0] == 'P' && bytes[1] ==
                'E' && bytes[2] ==
                'H' && bytes[3] == 'V') {
            return true;
        } else return false;
    }

    /**
     * Checks for "VHMD", the magic that starts the PEData block.
     */
    protected boolean checkPEDataMagicNumber(byte[] bytes) {
        if (bytes == null) {
            return false;
        }
        if (bytes.length < MAGIC_SIZE) {
            return false;
        }
        if (bytes[0] == 'V' && bytes[1] ==
                'H' && bytes[2] ==
                'M' && bytes[3] == 'D') {
            return true;
        } else return false;
    }

    // read trailer from file
    private boolean readTrailer(DataInputStream file, long offset, Trailer trailer) {
        boolean bReturn = false;
        try {
            // Called on a freshly opened stream, so skipping offset bytes positions it at the
            // start of the last sector.
            file.skip(offset);
            // Fields are read in the same order writeME puts them: 4 magic, 1 version, 2, 2, 4, 8,
            // 1, 2, 4, 4 and 2 bytes, 34 in all.
            file.read(trailer.MagicNumber, 0, MAGIC_SIZE);
            trailer.Version1 = (short) file.readUnsignedByte();
            trailer.Version2 = BigToLittleEndian.toShort(file.readShort());
            trailer.HeaderSize = BigToLittleEndian.toShort(file.readShort());
            // This is the metadata size field of the layout, which is the whole aligned metadata
            // length, not the fixed 34 bytes.
            trailer.trailerSize = BigToLittleEndian.toInt(file.readInt());
            trailer.Eof = BigToLittleEndian.toLong(file.readLong());
            trailer.CryptionAlgorithm = (short) file.readUnsignedByte();
            trailer.SectorSize = BigToLittleEndian.toShort(file.readShort());
            trailer.Reserved1 = BigToLittleEndian.toInt(file.readInt());
            trailer.Reserved2 = BigToLittleEndian.toInt(file.readInt());
            // After this read the stream sits just past the 34-byte header, at the ACE count,
            // which readME relies on.
            trailer.CryptionBlockSize = BigToLittleEndian.toShort(file.readShort());
            bReturn = true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bReturn;
    }

    /**
     * Writes each ACE into the caller's buffer in list order.
     */
    private void writeFileAcl(ByteBuffer buffer) {
        for (FileAce ace : fileAces) {
            ace.write(buffer);
        }
    }

    public void setCounterCryptionMode(boolean bCounterCryptionMode) {
        this.bCounterCryptionMode = bCounterCryptionMode;
    }

    /**
     * Probes where the "DDAF" magic would lie for each allowed sector size and records the first
     * size that matches.
     */
    private boolean findMetadata(FileInputStream inputStream, long fileSize) {
        byte[] magicNumber = new byte[MAGIC_SIZE];
        // The array is ordered 512, 1024, 2048, 4096, so the smallest matching sector size wins.
        for (int sector : sectorSize) {
            // For a 3000-byte file the probes are at 2488, 1976 and 952; 4096 gives a negative
            // offset and is skipped.
            long offset = fileSize - sector;
            if (offset < 0)
                continue;
            try {
                // Moves the caller's stream through its channel, so the stream is left at the last
                // probed position.
                inputStream.getChannel().position(offset);
                inputStream.read(magicNumber, 0, MAGIC_SIZE);
            } catch (IOException e) {
                continue;
            }

            // An I/O error at one sector size only skips that size; the search goes on with the
            // next.
            if (checkMagicNumber(magicNumber)) {
                nSectorSize = sector;
                return true;
            }
        }
        return false;
    }

    /**
     * Detects the PE layout by the "PEHV" magic in the first four bytes; null, empty and missing
     * paths give false.
     */
    private boolean findPEMetadata(String mPath) {
        if (mPath == null || mPath.isEmpty()) {
            return false;
        }
        File mFile = new File(mPath);
        if (!mFile.exists()) {
            return false;
        }
        FileInputStream inputStream = null;
        byte[] magicNumber = new byte[MAGIC_SIZE];
        try {
            inputStream = new FileInputStream(mPath);
            // The file is reopened on each call, so this check does not disturb any stream the
            // caller holds.
            inputStream.read(magicNumber, 0, MAGIC_SIZE);
            boolean result = checkPEHeaderMagicNumber(magicNumber);

            if (result) {
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * In PE mode each added ACE recomputes the user data offset from the aligned header, PEData
     * and ACE size, so the permanent flag must already be set for the offset to follow the list.
     */
    public void addFileAce(FileAce fileAce) {
        this.fileAces.add(fileAce);
        if (isPermanentEncryption()) {
            // This replaces any offset taken from a read header with the recomputed one.
            userFileOffset = calculatePEMetadataSizeAligned();
        }
    }

    /**
     * Returns the first ACE whose key subject matches, or null when none does.
     */
    public FileAce getFileAce(int subject) {
        for (FileAce fileAce : fileAces) {
            if (fileAce.getKeyId().getSubject() == subject) {
                return fileAce;
            }
        }
        return null;
    }

    /**
     * Clears only the list; userFileOffset keeps its previous value until the next addFileAce.
     */
    public void deleteAllFileAces() {
        this.fileAces.clear();
    }

    private boolean readFileACL(DataInputStream file, Trailer trailer) {
        try {
            // The ACE count is the two bytes just after the 34-byte header in the reconstructed
            // buffer.
            short aceCount = BigToLittleEndian.toShort(file.readShort());
            for (short aceN = 0; aceN < aceCount; aceN++) {
                FileAce fileAce = new FileAce();
                // Entries whose read reports failure are dropped, and the loop still consumes the
                // full count.
                if (fileAce.read(file, trailer.Version1))
                    addFileAce(fileAce);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Reads aceCount entries from the ACE buffer; the result is always true, so how many entries
     * were read shows only in the list.
     */
    private boolean readPEFileACL(DataInputStream file, short compatibilityVersion, short aceCount) {
        for (short i = 0; i < aceCount; i++) {
            FileAce fileAce = new FileAce();
            if (fileAce.read(file, compatibilityVersion))
                addFileAce(fileAce);
        }
        return true;
    }

    /**
     * The ME probe runs first and moves the given stream's channel position; the PE probe opens
     * the file again by path.
     */
    public boolean hasMetadata(FileInputStream inputStream, String mPath) {
        File mFile = new File(mPath);
        long fileLength = mFile.length();
        // For a file of 0 bytes every probe offset is negative, so only the PE check can report
        // metadata.
        return findMetadata(inputStream, fileLength) || findPEMetadata(mPath);
    }

    /**
     * Reads using whichever layout matches; the result is false only if both readers reject the
     * file or an I/O error occurs.
     */
    public boolean read(String mPath) {
        boolean result = false;
        try {
            // Tried first because the PE check needs only the first four bytes; the trailer reader
            // treats a file without "DDAF" as plain and returns true.
            result = readPE(mPath);
            if (!result)
                result = readME(mPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reads the trailer layout and returns true both for a valid trailer with ACEs and for a file
     * without any trailer.
     */
    public boolean readME(String mPath) throws IOException {
        IOException exception = null;
        // получаем размер файла для определения размера сектора
        long fileSize = new File(mPath).length();
        // определяем стандартный размер сектора
        nSectorSize = sectorSize[0];
        // Stays false when the trailer is found but fails any header check, so read reports
        // failure for that file.
        boolean bRet = false;
        // читаем файл
        FileInputStream inputStream = new FileInputStream(mPath);
        FileInputStream fileInputStream = null;
        DataInputStream trailerInputStream = null;
        FileInputStream dataInputStream = null;
        DataInputStream dataDataInputStream = null;
        DataInputStream aclInputStream = null;
        ByteArrayOutputStream aclDataStream = null;

        try {
            // The trailer header sits in the last sector because writeME writes the overflow part
            // first and the header sector last.
            if (findMetadata(inputStream, fileSize)) {
                // Инициализируем структуру дескриптора
                Trailer trailer = new Trailer();
                // Инициализируем входные потоки
                fileInputStream = new FileInputStream(mPath);
                dataInputStream = new FileInputStream(mPath);
                trailerInputStream = new DataInputStream(fileInputStream);
                dataDataInputStream = new DataInputStream(dataInputStream);
                // Читаем заголовок
                if (readTrailer(trailerInputStream, fileSize - nSectorSize, trailer)) {
                    // Version 1 must be at most 1, the stored sector size must equal the one
                    // detected, the algorithm must be AES or 3DES, and the metadata size must fit
                    // between one sector and the file length.
                    if (checkCryptionVersion(trailer.Version1, trailer.Version2)
                            && trailer.SectorSize == nSectorSize &&
                            (trailer.CryptionAlgorithm == CryptUser.DP_CP_ALGORITHM_AES || trailer.CryptionAlgorithm == CryptUser.DP_CP_ALGORITHM_3DES)
                            && nSectorSize > 0
                            && trailer.trailerSize >= nSectorSize
                            && trailer.trailerSize <= fileSize) {
                        // The value already equals nSectorSize because of the check above.
                        nSectorSize = trailer.SectorSize;
                        boolean bCryptionBlockSizeOK = false;
                        // Trailers with compatibility version 0 never pass, since the block size
                        // is validated only from version 1.
                        if (trailer.Version2 >= 1) {
                            if (trailer.CryptionBlockSize == CryptUser.DP_CP_CRYPTION_BLOCK_SIZE) {
                                this.nCryptionBlockSize = trailer.CryptionBlockSize;
                                bCryptionBlockSizeOK = true;
                            }
                        }
                        if (bCryptionBlockSizeOK) {
                            // Counter mode follows the format version: 1 enables it, 0 leaves it
                            // off.
                            setCounterCryptionMode(trailer.Version1 > 0);
                            this.nCryptionAlgorithm = trailer.CryptionAlgorithm;
                            this.fileOriginalSize = trailer.Eof;
                            // With 1024 bytes of metadata in a 2048-byte file the content region
                            // ends at 1024.
                            this.trailerOffset = fileSize - trailer.trailerSize;
                            // Заполняем список ace
                            aclDataStream = new ByteArrayOutputStream();
                            // Copies the rest of the last sector, from the ACE count to the end of
                            // the file, byte by byte.
                            int aclDataByte = 0;
                            while (aclDataByte != -1) {
                                aclDataByte = trailerInputStream.read();
                                if (aclDataByte != -1) {
                                    aclDataStream.write(aclDataByte);
                                }
                            }

                            // The second stream starts at the file's beginning, so skipping
                            // trailerOffset bytes reaches the first metadata byte.
                            dataDataInputStream.skip(trailerOffset);
                            // Reads the overflow written ahead of the header sector; with 1024
                            // bytes of metadata and 512-byte sectors that is 512 bytes, and 0 when
                            // the metadata fits in one sector.
                            byte[] afterTrailerBuf = new byte[(int) (trailer.trailerSize - nSectorSize)];
                            dataDataInputStream.read(afterTrailerBuf);
                            aclDataStream.write(afterTrailerBuf);
                            // Sector tail followed by overflow restores the buffer writeME built,
                            // from byte 34 onward: ACE count, then ACE data.
                            byte[] dataByteArr = aclDataStream.toByteArray();
                            ByteArrayInputStream aceBuf = new ByteArrayInputStream(dataByteArr);
                            aclInputStream = new DataInputStream(aceBuf);
                            bRet = readFileACL(aclInputStream, trailer);
                            // A well-formed trailer with no ACEs means the whole file is treated
                            // as plain content.
                            if (bRet && fileAces.size() == 0) {
                                this.fileOriginalSize = fileSize;
                                this.trailerOffset = 0;
                                bRet = true;
                            }
                        }
                    }
                }
            } else {
                // метаданные не найдены - файл без шифрования
                this.fileOriginalSize = fileSize;
                // No trailer magic at any sector size: the whole file is plain content and the
                // read succeeds.
                this.trailerOffset = 0;
                bRet = true;
            }
        } catch (IOException e) {
            Log.e("pridefen.encryption", getClass().getSimpleName() + " an exception has rised during readMetadata: " + e.getLocalizedMessage());
            // The exception is kept so every stream is closed before it is thrown again.
            exception = e;
        } finally {
            try {
                inputStream.close();
                if (fileInputStream != null) fileInputStream.close();
                if (dataInputStream != null) dataInputStream.close();
                if (trailerInputStream != null) trailerInputStream.close();
                if (dataDataInputStream != null) dataDataInputStream.close();
                if (aclInputStream != null) aclInputStream.close();
                if (aclDataStream != null) aclDataStream.close();
            } catch (IOException exc) {
                Log.e("pridefen.encryption", getClass().getSimpleName() + " exception during stream closure: " + exc.getLocalizedMessage());
            }
        }
        // I/O failures reach the caller only after cleanup; read catches them and returns false.
        if (exception != null)
            throw exception;
        return bRet;
    }

    /**
     * Reads the header-at-start layout; an empty path throws, a missing file or a non-PE file
     * returns false.
     */
    public boolean readPE(String filePath) throws IOException {
        if (filePath == null || filePath.isEmpty()) {
            throw new IOException(getClass().getSimpleName() + " readPE: filePath is empty");
        }
        File file = new File(filePath);
        if (!file.exists()) {
            // Only an ACE read reached through every check below sets result to true.
            return false;
        }
        boolean result = false;
        FileInputStream metadataInputStream = null;
        DataInputStream inputStream = null;
        DataInputStream inputStreamData = null;
        FileInputStream fileDescriptorInputStream = null;

        FileInputStream dataInputStream = null;
        DataInputStream dataDataInputStream = null;

        try {
            // The header, PEData and ACE buffer are each read through a new stream opened at
            // offset 0, then skipped forward.
            if (findPEMetadata(filePath)) {
                metadataInputStream = new FileInputStream(filePath);
                inputStream = new DataInputStream(metadataInputStream);
                // Returns null on an I/O error and throws IllegalArgumentException for an empty
                // file.
                PEHeader peHeader = PEHeader.getInstance(inputStream);
                if (peHeader != null) {
                    if (checkPEHeaderMagicNumber(peHeader.getMagicNumber())) {
                        // The flag is set once the header magic matches, before the version and
                        // PEData checks.
                        isPermanentEncryption = true;
                        // Only the compatibility byte is tested; it must be at most 1.
                        if (checkPECryptionVersion(peHeader.getCompatibilityVersion(), peHeader.getVersion())) {
                            //читаем после header данных
                            fileDescriptorInputStream = new FileInputStream(filePath);
                            inputStreamData = new DataInputStream(fileDescriptorInputStream);
                            // dataOffset is the header length written by writePE, 27 bytes.
                            inputStreamData.skipBytes((int) peHeader.getDataOffset());
                            // Throws IllegalArgumentException when fewer than 31 bytes remain
                            // after the header.
                            PEData peData = PEData.getInstance(inputStreamData);
                            if (peData != null) {
                                if (checkPEDataMagicNumber(peData.getMagicNumber())) {
                                    // As with the trailer, only AES or 3DES with the standard
                                    // cryption block size is accepted.
                                    if (((peData.getAlgorithm() == CryptUser.DP_CP_ALGORITHM_AES) || (peData.getAlgorithm() == CryptUser.DP_CP_ALGORITHM_3DES))
                                            && peData.getBlockSize() == CryptUser.DP_CP_CRYPTION_BLOCK_SIZE) {
                                        nCryptionBlockSize = peData.getBlockSize();
                                        nCryptionAlgorithm = peData.getAlgorithm();
                                        fileOriginalSize = peData.getOriginalFileEOF();
                                        // Taken from the header; each ACE later added through
                                        // addFileAce replaces it with the recomputed aligned size.
                                        userFileOffset = peHeader.getUserFileOffSet();
                                        dataInputStream = new FileInputStream(filePath);

                                        dataDataInputStream = new DataInputStream(dataInputStream);
                                        // The ACE buffer starts at header offset plus PEData's own
                                        // offset field, 27 + 31 = 58 for files written by writePE.
                                        dataDataInputStream.skipBytes((short) peHeader.getDataOffset() + peData.getAceBufferOffset());
                                        // The header's two-byte version is passed to each ACE
                                        // reader as its format version.
                                        result = readPEFileACL(dataDataInputStream, peHeader.getVersion(), peData.getAceCount());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            if (metadataInputStream != null) {
                metadataInputStream.close();
            }

            if (inputStream != null) {
                inputStream.close();
            }

            if (inputStreamData != null) {
                inputStreamData.close();
            }
            if (fileDescriptorInputStream != null) {
                fileDescriptorInputStream.close();
            }
            if (dataInputStream != null) {
                dataInputStream.close();
            }
            if (dataDataInputStream != null) {
                dataDataInputStream.close();
            }
        }
        return result;
    }

    /**
     * This method writes metadata to the stream
     *
     * @param stream - output stream
     * @return true if stream was written successfully, false in other cases
     * @throws Exception - ESOperationException on input/output errors, other exceptions as they are
     * @throws IllegalArgumentException - if stream is null or file channel is closed
     */
    public boolean writeME(FileOutputStream stream) throws Exception {
        // Both argument checks throw before anything is written or the stream is closed.
        if (stream == null)
            throw new IllegalArgumentException(" output stream can not be null");
        if (!stream.getChannel().isOpen())
            throw new IllegalArgumentException(" file channel can not be closed");
        // Holds a failure from the write block so it can be mapped after the stream is closed.
        Exception exception = null;
        boolean result = true;
        // cryption state ET_NONE - file has no aces, nothing to write
        if ((getCryptionState() & CryptUser.ET_NONE) != 0) {
            // getCryptionState yields ET_NONE for an empty ACE list, so no trailer is written and
            // the stream stays open.
            return false;
        }
        try {
            ByteBuffer bytesToWrite;
            // 34 header bytes, 2 for the ACE count and the ACE data, rounded up to the sector
            // size.
            final int metadataSize = calculateMEMetadataSizeAligned();
            bytesToWrite = ByteBuffer.allocate(metadataSize);

            // calculate real metadata  offset
            long offsetForTrailer = getFileOriginalSize();
            // The trailer starts at the next sector boundary after the content: a 1000-byte
            // original with 512-byte sectors puts it at 1024.
            if (getFileOriginalSize() % getSectorSize() != 0) {
                offsetForTrailer += getSectorSize() - (getFileOriginalSize() % getSectorSize());
            }

            // fill header
            bytesToWrite.put("DDAF".getBytes());
            bytesToWrite.put((byte) 1);// version
            bytesToWrite.putShort(BigToLittleEndian.toShort((short) 1));// compatibility version
            bytesToWrite.putShort(BigToLittleEndian.toShort((short) trailerSize));// header size
            // The aligned total is stored here; readME uses it to find where the metadata begins.
            bytesToWrite.putInt(BigToLittleEndian.toInt(metadataSize));// metadata size
            bytesToWrite.putLong(BigToLittleEndian.toLong(getFileOriginalSize()));// eof
            bytesToWrite.put((byte) getCryptionAlgorithm());// cryption algorithm
            bytesToWrite.putShort(BigToLittleEndian.toShort((short) getSectorSize()));// sector size
            bytesToWrite.putInt(0);// reserved
            bytesToWrite.putInt(0);// reserved
            bytesToWrite.putShort(BigToLittleEndian.toShort((short) getCryptionBlockSize()));
            // The ACE count is written as a short, so it is kept to 16 bits here.
            bytesToWrite.putShort(BigToLittleEndian.toShort((short) fileAces.size()));
            bytesToWrite.put( getACLsAsBytesToWrite());

            // prepare buffer for channel
            ((Buffer) bytesToWrite).position(0);

            FileChannel channel = stream.getChannel();
            // Writing starts at the aligned offset, whatever the stream's current position is.
            channel.position(offsetForTrailer);
            // Multi-sector metadata is written with its first sector last, so the "DDAF" header
            // always lands in the file's final sector, where findMetadata looks.
            if (metadataSize > getSectorSize()) {
                int dataLen = metadataSize - getSectorSize();
                byte[] data = new byte[dataLen];
                // With 1024 bytes of metadata at offset 1024, bytes 512 to 1023 go to 1024 to 1535
                // and bytes 0 to 511 to 1536 to 2047.
                System.arraycopy(bytesToWrite.array(), getSectorSize(), data, 0, dataLen);
                channel.write(ByteBuffer.wrap(data));
                // The header sector is written second, right after the overflow.
                data = new byte[getSectorSize()];
                System.arraycopy(bytesToWrite.array(), 0, data, 0, getSectorSize());
                channel.write(ByteBuffer.wrap(data));
            } else {
                Log.w("pridefen.encryption", "Writing metadata, filechannel position is " + channel.position());
                // Aligned metadata is never smaller than one sector, so this branch covers
                // metadata of exactly one sector.
                channel.write(bytesToWrite);
                channel.force(true);
            }
            // Closing the channel also closes the stream, so the caller cannot use it after this
            // method.
            channel.close();
        } catch (Exception ex) {
            exception = ex;
            result = false;
        } finally {
            try {
                stream.close();
            } catch (IOException ex1) {
                Log.e("pridefen.encryption", "Error close output stream while writing trailer");
            }
        }
        if (exception != null) {
            // I/O failures reach the caller as a conflict-type operation exception; other
            // exceptions are thrown again as they are.
            if (exception instanceof IOException) {
                throw new ESOperationException(ConflictItem.ConflictReason.TEMP_TARGET_FILE_WRITE_ERROR.name(), ConflictItem.ConflictReason.TEMP_TARGET_FILE_WRITE_ERROR.name());
            } else {
                throw exception;
            }
        }
        return result;
    }

    /**
     * write metadata to given output stream
     *
     * @param outputStream - desire output stream
     * @return true if metadata was written successfully
     * @throws IllegalArgumentException - if channel is closed or stream is null
     *
     */
    public boolean writePE(FileOutputStream outputStream) {
        // Both argument checks throw before the buffer is built.
        if (outputStream == null)
            throw new IllegalArgumentException(" fileOutputStream can not be null");
        if (!outputStream.getChannel().isOpen())
            throw new IllegalArgumentException(" fileChannel can not be closed");
        boolean result = true;

        // Default header: versions 1 and 1, "PEHV" magic and a data offset equal to the 27-byte
        // header length.
        PEHeader peHeader = new PEHeader(true);
        // пишем размер метаданных в заголовке
        peHeader.setMetaInformationSize(calculatePEMetadataSizeAligned());
        // Sets both the metadata size and the user data offset, so file content starts right after
        // the aligned block; sizes of 0 or less throw.
        ByteBuffer buffer = ByteBuffer.allocate((int) peHeader.getMetaInformationSize());
        buffer.put(peHeader.getAsBytesToWrite());
        // Default PEData puts the ACE buffer right after its own 31 bytes.
        PEData peData = new PEData(true);
        peData.setBlockSize((short) nCryptionBlockSize);
        peData.setAlgorithm(nCryptionAlgorithm);
        peData.setAceCount((short) fileAces.size());
        peData.setOriginalFileSize(fileOriginalSize);
        // Stores 31 plus the ACE bytes, the length of PEData together with its ACEs.
        peData.setDataSize(calculateACLsSize());
        buffer.put(peData.getAsBytesToWrite());
        // Bytes after the ACEs up to the aligned size stay zero as allocated.
        buffer.put(getACLsAsBytesToWrite());
        int writeSize = 0;
        try {
            ((Buffer) buffer).position(0);
            // The block always goes at the very start of the file and overwrites what is there.
            outputStream.getChannel().position(0);
            writeSize = outputStream.getChannel().write(buffer);
            outputStream.getFD().sync();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Success requires a single channel write of the whole aligned buffer; an I/O error leaves
        // writeSize at 0 and gives false.
        return writeSize == buffer.array().length ? true : false;
    }

    // calculate ME metadata size aligned to the sector size
    private int calculateMEMetadataSizeAligned() {

        // calculate me metadata size
        int metadataSize = trailerSize + (Short.SIZE / Byte.SIZE /*aces count*/)
                + calculateACLsSize();

        // align metadata size to the sector size
        if (metadataSize % this.nSectorSize != 0)
            metadataSize += this.nSectorSize - (metadataSize % this.nSectorSize);
        // With 100 ACE bytes and 512-byte sectors, 34 + 2 + 100 = 136 rounds up to 512; with 600
        // ACE bytes, 636 becomes 1024.
        return metadataSize;
    }

    public short getCryptionAlgorithm() {
        return nCryptionAlgorithm;
    }

    public boolean isPermanentEncryption() {
        return isPermanentEncryption;
    }

    public void setCryptionAlgorithm(short nCryptionAlgorithm) {
        this.nCryptionAlgorithm = nCryptionAlgorithm;
    }

    public int getCryptionBlockSize() {
        return nCryptionBlockSize;
    }

    public long getUserFileOffset() {
        return userFileOffset;
    }

    /**
     * Starts at 0, becomes ET_NONE for an empty list, and becomes ET_MOBILE if any ACE's subject
     * maps to that type; other ACE types leave 0.
     */
    public int getCryptionState() {

        int cryptionState = 0x00000000;
        // This case applies only to an empty list, and the loop below cannot change it because it
        // has no entries.
        if (fileAces.size() == 0)
            cryptionState = CryptUser.ET_NONE;// file has no aces

        // check if any ace has the type ET_MOBILE
        for (FileAce fileAce : fileAces) {
            // The type is derived from each ACE's key subject; ACEs of other types do not affect
            // the result.
            int subject = CpUtils.getTypeBySubject(fileAce.getKeyId().getSubject());
            if (subject == CryptUser.ET_MOBILE) {
                cryptionState = subject;
            }

        }
        return cryptionState;
    }

    public long getTrailerOffset() {
        return trailerOffset;
    }

    public int getSectorSize() {
        return nSectorSize;
    }

    public long getFileOriginalSize() {
        return fileOriginalSize;
    }

    public void setPermanentEncryption(boolean permanentEncryption) {
        isPermanentEncryption = permanentEncryption;
    }

    /**
     * Compares version, block size, algorithm, sizes, offsets and ACE list; the
     * permanent-encryption flag and counter mode are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CryptionMetadata)) return false;

        CryptionMetadata that = (CryptionMetadata) o;

        // hashCode combines exactly the fields checked here, so equal objects get equal hash
        // codes.
        if (nVersion1 != that.nVersion1) return false;
        if (nCryptionBlockSize != that.nCryptionBlockSize) return false;
        if (nCryptionAlgorithm != that.nCryptionAlgorithm) return false;
        if (fileOriginalSize != that.fileOriginalSize) return false;
        if (trailerOffset != that.trailerOffset) return false;
        if (nSectorSize != that.nSectorSize) return false;
        if (userFileOffset != that.userFileOffset) return false;
        return fileAces != null ? fileAces.equals(that.fileAces) : that.fileAces == null;
    }

    @Override
    public int hashCode() {
        // Each long is folded into an int by XOR of its high and low halves before mixing with 31.
        int result = (int) nVersion1;
        result = 31 * result + nCryptionBlockSize;
        result = 31 * result + (int) nCryptionAlgorithm;
        result = 31 * result + (int) (fileOriginalSize ^ (fileOriginalSize >>> 32));
        result = 31 * result + (int) (trailerOffset ^ (trailerOffset >>> 32));
        result = 31 * result + nSectorSize;
        result = 31 * result + (int) (userFileOffset ^ (userFileOffset >>> 32));
        result = 31 * result + (fileAces != null ? fileAces.hashCode() : 0);
        return result;
    }

    // проверяем версию шифрования
    private boolean checkCryptionVersion(short nVersion1, int nVersion2) {

        // Accepts format versions 0 and 1; the second argument does not change the result.
        return nVersion1 <= 1;
    }

    // проверяем версию шифрования для PE
    private boolean checkPECryptionVersion(short nCompatibilityVersion, short nVersion) {
        // Only the compatibility version decides acceptance; values up to 1 pass.
        return nCompatibilityVersion <= 1;
    }

    /**
     * Fixed 27-byte header at offset 0 of a PE file: magic, 2-byte version, 1-byte compatibility
     * version, metadata size, data offset, user data offset and two reserved ints.
     */
    public static class PEHeader {
        public static final int MAGIC_SIZE = 4;
        private static final int RESERVED_SIZE = 2;

        private short compatibilityVersion;
        private final byte[] magicNumber = new byte[MAGIC_SIZE];
        private final long[] reserved = new long[RESERVED_SIZE];
        private short version;

        // размер метаданных PE с выравниванием
        private long metaInformationSize;
        //смещение начало блока данных
        private long dataOffset;

        //смещение начал блока данных пользователя
        private long userFileOffSet;


        /**
         * @param init set default values
         */
        public PEHeader(boolean init) {
            // Only a header built with true is ready to write; the read path uses false and fills
            // every field from the stream.
            if (init) {
                this.version = 1;
                this.compatibilityVersion = 1;
                magicNumber[0] = 'P';
                magicNumber[1] = 'E';
                magicNumber[2] = 'H';
                magicNumber[3] = 'V';
                // PEData follows the header directly.
                dataOffset = getHeaderSize();
            }
        }

        /**
         * Fields are read in the same order getAsBytesToWrite writes them; a null stream gives an
         * empty header whose magic check fails.
         */
        public static PEHeader getInstance(DataInputStream inputStream) {
            PEHeader result = new PEHeader(false);
            // An empty header has all-zero magic, so readPE rejects it.
            if (inputStream == null)
                return result;
            try {
                // This IllegalArgumentException is not caught here and passes through readPE to
                // the caller.
                if (inputStream.available() == 0)
                    throw new IllegalArgumentException(" dataInputStream can not be empty");
                // The two-byte version is read before the one-byte compatibility version, matching
                // the write order.
                result.readMagicNumber(inputStream);
                result.readVersion(inputStream);
                result.readCompatibilityVersion(inputStream);
                result.readMetaInformationSize(inputStream);
                result.readDataOffset(inputStream);
                result.readUserFileOffSet(inputStream);
                result.readReserved(inputStream);
            } catch (IOException e) {
                e.printStackTrace();
                // An I/O error while reading any field discards the partly filled header.
                return null;
            }
            return result;
        }

        public long getDataOffset() {
            return dataOffset;
        }

        /**
         * Stored as four bytes; the long field holds the converted int value.
         */
        private void readDataOffset(DataInputStream inputStream ) throws IOException {
            this.dataOffset = BigToLittleEndian.toInt(inputStream.readInt());
        }

        public byte[] getMagicNumber() {
            return magicNumber;
        }

        /**
         * Uses read rather than readFully, so fewer than four bytes may be filled.
         */
        private void readMagicNumber(DataInputStream inputStream) throws IOException {
            inputStream.read(magicNumber, 0, MAGIC_SIZE);
        }

        private long getMetaInformationSize() {
            return metaInformationSize;
        }

        private void readMetaInformationSize(DataInputStream inputStream ) throws IOException {
            this.metaInformationSize = BigToLittleEndian.toInt(inputStream.readInt());
        }


        public long[] getReserved() {
            return reserved;
        }

        private void readReserved(DataInputStream inputStream) throws IOException {
            for (int i = 0; i < RESERVED_SIZE; i++) {
                reserved[i] = BigToLittleEndian.toInt(inputStream.readInt());
            }
        }

        public long getUserFileOffSet() {
            return userFileOffSet;
        }

        private void readUserFileOffSet(DataInputStream inputStream ) throws IOException {
            this.userFileOffSet = BigToLittleEndian.toInt(inputStream.readInt());
        }

        public short getVersion() {
            return version;
        }

        private void readVersion(DataInputStream inputStream) throws IOException {
            this.version = BigToLittleEndian.toShort(inputStream.readShort());
        }

        public short getCompatibilityVersion() {
            return compatibilityVersion;
        }

        private void readCompatibilityVersion (DataInputStream inputStream) throws IOException {
            // One unsigned byte, so the value is always in 0 to 255.
            this.compatibilityVersion = (short) inputStream.readUnsignedByte();
        }

        @Override
        public String toString() {
            return "PEHeader{" +
                    "compatibilityVersion=" + compatibilityVersion +
                    ", magicNumber=" + Arrays.toString(magicNumber) +
                    ", version=" + version +
                    ", metaInformationSize=" + metaInformationSize +
                    ", dataOffset=" + dataOffset +
                    ", userFileOffSet=" + userFileOffSet +
                    ", reserved=" + Arrays.toString(reserved) +
                    '}';
        }

        /**
         * The user data offset is tied to the metadata size, so content starts right after the
         * aligned block.
         */
        public void setMetaInformationSize(long metaInformationSize) {
            if (metaInformationSize <= 0) {
                throw new IllegalArgumentException(" metainformation can not be less or equals to 0");
            }

            this.metaInformationSize = metaInformationSize;
            // A header written by writePE therefore always has equal metadata size and user data
            // offset.
            this.userFileOffSet = metaInformationSize;

        }

        /**
         * Longs are narrowed to int on write because each field takes four bytes in the layout.
         */
        public byte[] getAsBytesToWrite() {

            ByteBuffer byteBuffer = ByteBuffer.allocate(getHeaderSize());

            byteBuffer.put(magicNumber);
            byteBuffer.putShort(BigToLittleEndian.toShort(version));
            // The compatibility version takes one byte here and is read back as unsigned.
            byteBuffer.put((byte) compatibilityVersion);
            byteBuffer.putInt(BigToLittleEndian.toInt((int) metaInformationSize));
            byteBuffer.putInt(BigToLittleEndian.toInt((int) dataOffset));
            byteBuffer.putInt(BigToLittleEndian.toInt((int) userFileOffSet));
            byteBuffer.putInt(0);
            byteBuffer.putInt(0);

            return byteBuffer.array();
        }


        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof PEHeader)) return false;

            PEHeader peHeader = (PEHeader) o;

            if (version != peHeader.version) return false;
            if (compatibilityVersion != peHeader.compatibilityVersion) return false;
            if (metaInformationSize != peHeader.metaInformationSize) return false;
            if (dataOffset != peHeader.dataOffset) return false;
            if (userFileOffSet != peHeader.userFileOffSet) return false;
            return Arrays.equals(magicNumber, peHeader.magicNumber);
        }

        @Override
        public int hashCode() {
            int result = Arrays.hashCode(magicNumber);
            result = 31 * result + version;
            result = 31 * result + compatibilityVersion;
            result = 31 * result + (int) (metaInformationSize ^ (metaInformationSize >>> 32));
            result = 31 * result + (int) (dataOffset ^ (dataOffset >>> 32));
            result = 31 * result + (int) (userFileOffSet ^ (userFileOffSet >>> 32));
            return result;
        }

        /**
         * 4 + 2 + 1 + 4 + 4 + 4 + 8 = 27 bytes.
         */
        public static int getHeaderSize() {
            //кол-во в байтах = magic + 2 /*version*/ + 1 /*version compatibility*/ + 4 /*metainformation size*/ + 4 /*data offset*/ + 4 /*user file offset*/ + reserved
            return MAGIC_SIZE + 2 + 1 + 4 + 4 + 4 + RESERVED_SIZE * 4;
        }
    }


    /**
     * Block that follows the PE header: "VHMD" magic, total length, algorithm, block size,
     * original size, ACE count, ACE buffer offset and two reserved ints, 31 bytes in all.
     */
    public static class PEData {
        private static final int MAGIC_SIZE = 4;
        private static final int RESERVED_SIZE = 2;
        private final byte[] magicNumber = new byte[MAGIC_SIZE];
        private long dataSize;// размер этой структуры вместе с ace
        private short algorithm; //1 или 3
        private short blockSize; //512
        private long originalFileEOF;
        private short aceCount;
        private short aceBufferOffset;
        private final long[] reserved = new long[RESERVED_SIZE];

        /**
         * With true, the magic is preset and the ACE buffer is placed directly after this block.
         */
        public PEData(boolean init) {
            if (init) {
                // 31, so ACEs begin 31 bytes after the start of PEData.
                this.aceBufferOffset = (short) getSizeInBytes();
                magicNumber[0] = 'V';
                magicNumber[1] = 'H';
                magicNumber[2] = 'M';
                magicNumber[3] = 'D';
            }
        }

        /**
         * A null stream throws, and fewer than 31 available bytes or a failing availability check
         * throws IllegalArgumentException; an I/O error during field reads returns null.
         */
        public static PEData getInstance(DataInputStream inputStream) throws IOException {
            // Built with preset values, but every field below is read over from the stream.
            PEData result = new PEData(true);
            if (inputStream == null) {
                throw new IllegalArgumentException(" inputStream can not be null");
            }
            try {
                // The broken-stream exception is caught right below and replaced with the
                // invalid-stream one.
                if (inputStream.available() < getSizeInBytes()) {
                    throw new IllegalArgumentException(" inputStream is broken");
                }
            } catch (Exception e) {
                throw new IllegalArgumentException(" inputStream is invalid");
            }
            try {
                // Fields are read in the order getAsBytesToWrite writes them.
                result.readMagicNumber(inputStream);
                result.readDataSize(inputStream);
                result.readAlgorithm(inputStream);
                result.readtBlockSize(inputStream);
                result.readOriginalFileEOF(inputStream);
                result.readAceCount(inputStream);
                result.readAceBufferOffset(inputStream);
                result.readReserved(inputStream);
            } catch (IOException e) {
                // Returning null makes readPE skip the ACE read, leaving the result false.
                return null;
            }
            return result;
        }

        public short getAceBufferOffset() {
            return aceBufferOffset;
        }

        private void readAceBufferOffset(DataInputStream inputStream) throws IOException {
            this.aceBufferOffset = BigToLittleEndian.toShort(inputStream.readShort());
        }

        public short getAceCount() {
            return aceCount;
        }

        private void readAceCount(DataInputStream inputStream) throws IOException{
            this.aceCount = BigToLittleEndian.toShort(inputStream.readShort());
        }

        public short getAlgorithm() {
            return algorithm;
        }

        private void readAlgorithm(DataInputStream inputStream) throws IOException{
            this.algorithm = (short) inputStream.readUnsignedByte();
        }

        public short getBlockSize() {
            return blockSize;
        }

        private void readtBlockSize(DataInputStream inputStream) throws IOException{
            this.blockSize = BigToLittleEndian.toShort(inputStream.readShort());
        }

        public long getDataSize() {
            return dataSize;
        }
        private void readDataSize(DataInputStream inputStream) throws IOException{
            this.dataSize = BigToLittleEndian.toInt(inputStream.readInt());
        }

        public byte[] getMagicNumber() {
            return magicNumber;
        }
        private void readMagicNumber(DataInputStream inputStream) throws IOException{
            // readFully either fills all four bytes or throws, unlike the header's magic read.
            inputStream.readFully(magicNumber, 0, MAGIC_SIZE);
        }


        public long getOriginalFileEOF() {
            return originalFileEOF;
        }

        private void readOriginalFileEOF(DataInputStream inputStream) throws IOException {
            this.originalFileEOF = BigToLittleEndian.toLong(inputStream.readLong());
        }

        public long[] getReserved() {
            return reserved;
        }

        private void readReserved(DataInputStream inputStream) throws IOException {
            for (int i = 0; i < RESERVED_SIZE; i++) {
                reserved[i] = BigToLittleEndian.toInt(inputStream.readInt());
            }
        }

        /**
         * @param aclSize size of the aces block
         */
        public void setDataSize(long aclSize) {
            // Negative sizes throw; zero gives a length of exactly 31.
            if (aclSize < 0)
                throw new IllegalArgumentException(" aclSize can not be less than 0");
            // Stores the full length of this block plus its ACE buffer; 120 ACE bytes give 151.
            this.dataSize = getSizeInBytes() + aclSize;

        }

        public void setAlgorithm(short algorithm) {
            this.algorithm = algorithm;
        }

        public void setBlockSize(short blockSize) {
            if (blockSize <= 0)
                throw new IllegalArgumentException("blockSize can not be 0 or smaller");
            this.blockSize = blockSize;
        }

        public void setOriginalFileSize(long originalEOF) {
            if (originalEOF < 0)
                throw new IllegalArgumentException(" originalEOF can not be less than 0");
            this.originalFileEOF = originalEOF;
        }

        public void setAceCount(short aceCount) {
            if (aceCount < 0)
                throw new IllegalArgumentException(" acecount can not be less than 0");
            this.aceCount = aceCount;
        }

        /**
         * Writes exactly 31 bytes in the field order getInstance reads, with both reserved ints
         * set to zero.
         */
        public byte[] getAsBytesToWrite() {
            ByteBuffer byteBuffer = ByteBuffer.allocate(getSizeInBytes());
            byteBuffer.put(magicNumber);
            byteBuffer.putInt(BigToLittleEndian.toInt((int) dataSize));
            byteBuffer.put((byte) algorithm);
            byteBuffer.putShort(BigToLittleEndian.toShort(blockSize));
            byteBuffer.putLong(BigToLittleEndian.toLong(originalFileEOF));
            byteBuffer.putShort(BigToLittleEndian.toShort(aceCount));
            // readPE adds this offset to the header's data offset to find the ACE buffer.
            byteBuffer.putShort(BigToLittleEndian.toShort(aceBufferOffset));
            byteBuffer.putInt(0);
            byteBuffer.putInt(0);

            return byteBuffer.array();
        }


        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof PEData)) return false;

            PEData peData = (PEData) o;

            if (dataSize != peData.dataSize) return false;
            if (algorithm != peData.algorithm) return false;
            if (blockSize != peData.blockSize) return false;
            if (originalFileEOF != peData.originalFileEOF) return false;
            if (aceCount != peData.aceCount) return false;
            if (aceBufferOffset != peData.aceBufferOffset) return false;
            return Arrays.equals(magicNumber, peData.magicNumber);
        }

        @Override
        public int hashCode() {
            int result = Arrays.hashCode(magicNumber);
            result = 31 * result + (int) (dataSize ^ (dataSize >>> 32));
            result = 31 * result + (int) algorithm;
            result = 31 * result + (int) blockSize;
            result = 31 * result + (int) (originalFileEOF ^ (originalFileEOF >>> 32));
            result = 31 * result + (int) aceCount;
            result = 31 * result + (int) aceBufferOffset;
            return result;
        }

        // size of PEData in bytes
        public static int getSizeInBytes() {
            //размер в байтах = magic - 4
            // + 4 - размер данных
            // + 1 - алгоритм
            // + 2 - размер блока
            // + 8 - размер оригинального файла
            // + 2 - кол-во ace
            // + 2 - смещение буфера ace
            // + 8 - зарезервировано
            return MAGIC_SIZE + 4 + 1 + 2 + 8 + 2 + 2 + RESERVED_SIZE * 4;
        }
    }

}
