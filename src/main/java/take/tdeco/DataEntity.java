/*
 * Parses one local file entry from the shared archive stream and extracts it under the working
 * directory. getDataInfo must run first: it consumes the fixed header, name and extra field,
 * leaving the stream at the entry's data and filling the fields that isFolder, makeDirectory and
 * decompress read. decompress reads the data in chunks of the configured buffer size. Stored
 * entries are written as read, and deflated ones pass through one Inflater via executeInflate.
 * Both extracting paths first check that the canonical target lies inside the working directory.
 */
package take.tdeco;

import java.awt.image.DataBufferByte;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.imageio.stream.FileImageInputStream;

import org.apache.log4j.Logger;

public class DataEntity {
	private static Logger logger=Logger.getLogger(DataEntity.class);
	private FileImageInputStream mfiis;
	/**
	 * Offsets count from the byte after the 4-byte signature, which the reader has already
	 * consumed, so the fixed part read here is 26 bytes.
	 */
	private static final int POS_Ver             		= 0;
	private static final int POS_GeneralFlg       		= 2;
	private static final int POS_CompressMethod   		= 4;
	private static final int POS_LastModFileTime  		= 6;
	private static final int POS_LastModFileDate  		= 8;
	private static final int POS_Crc32          		= 10;
	private static final int POS_CompressedSize   		= 14;
	private static final int POS_UncompressedSize 		= 18;
	private static final int POS_FileNameLen 	  		= 22;
	private static final int POS_ExtraFieldLen    		= 24;
	private static final int LEN_LOCAL_FILE_HEADER	    = 26;
	/**
	 * Offsets inside the 12-byte data descriptor, which holds three 4-byte little-endian values.
	 */
	private static final int POS_DATA_DESCRIPTER_Crc32 			= 0;
	private static final int POS_DATA_DESCRIPTER_CompressedSize 	= 4;
	private static final int POS_DATA_DESCRIPTER_UncompressedSize 	= 8;
	private static final int LEN_DATA_DESCRIPTER     = 12;

	
	private short mshVersion;
	private short mshGeneralFlg;
	private short mshCompressMethod;
	private short mshLastModFileTime;
	private short mshLastModFileDate;
	private char[] mcCrc32 = new char[4];
	private int miCompressedSize;
	private int miUncompressedSize;
	private short mshFileNameLen;
	private short mshExtraFieldLen;
	private String msFileName;
	private String msExtraField;
	
	public DataEntity(FileImageInputStream fiis){
		mfiis = fiis;
	}
	
	public int getDataInfo()throws Exception{
		byte[] byData = new byte[LEN_LOCAL_FILE_HEADER];
		DataBufferByte dbb = new DataBufferByte(byData, byData.length);
		
		int iReadLen = mfiis.read(byData);
		if (iReadLen < byData.length){
			throw new TdecoDataErrorException();
		}
		// Each 16-bit field is little-endian, and getElem yields the byte as 0 to 255, so bytes
		// 0x14, 0x00 give 20.
		mshVersion = (short) (dbb.getElem(POS_Ver)+(dbb.getElem(POS_Ver+1) << 8));
		mshGeneralFlg = (short) (dbb.getElem(POS_GeneralFlg)+(dbb.getElem(POS_GeneralFlg+1) << 8));
		mshCompressMethod = (short) (dbb.getElem(POS_CompressMethod)+(dbb.getElem(POS_CompressMethod+1) << 8));
		mshLastModFileTime = (short) (dbb.getElem(POS_LastModFileTime)+(dbb.getElem(POS_LastModFileTime+1) << 8));
		mshLastModFileDate = (short) (dbb.getElem(POS_LastModFileDate)+(dbb.getElem(POS_LastModFileDate+1) << 8));
		for (int i = 0; i < mcCrc32.length; i++){
			// The four CRC-32 bytes are kept raw, one per char, and printed in hex by the debug
			// line below.
			mcCrc32[i] = (char) byData[POS_Crc32 + i];
		}
		// Four bytes, lowest first: 0x10, 0x27, 0x00, 0x00 give 10000.
		miCompressedSize = (dbb.getElem(POS_CompressedSize)) 
							+ (dbb.getElem(POS_CompressedSize + 1) << 8)
							+ (dbb.getElem(POS_CompressedSize + 2) << 16)
							+ (dbb.getElem(POS_CompressedSize + 3) << 24);
		miUncompressedSize = dbb.getElem (POS_UncompressedSize) 
								+ (dbb.getElem(POS_UncompressedSize + 1) << 8)
								+ (dbb.getElem(POS_UncompressedSize + 2) << 16)
								+ (dbb.getElem(POS_UncompressedSize + 3) << 24);
		mshFileNameLen = (short) (dbb.getElem(POS_FileNameLen)+(dbb.getElem(POS_FileNameLen+1) << 8));
		mshExtraFieldLen = (short) (dbb.getElem(POS_ExtraFieldLen)+(dbb.getElem(POS_ExtraFieldLen+1) << 8));
		
		logger.debug(mshVersion+";"+mshGeneralFlg+";"+mshCompressMethod+";"+mshLastModFileTime+";"+mshLastModFileDate
				+";"+String.format("%02x%02x%02x%02x", (byte) mcCrc32[0], (byte) mcCrc32[1], (byte) mcCrc32[2], (byte) mcCrc32[3]));
		logger.debug("CompressedSize=" + miCompressedSize + ";" + "UncompressedSize=" + miUncompressedSize
				+ ";" + mshFileNameLen + ";" + mshExtraFieldLen);
		
		// Name and extra field follow the fixed part in this order, so reading both leaves the
		// stream at the first byte of entry data; new String decodes with the platform charset.
		if (mshFileNameLen > 0){
			byData = new byte[mshFileNameLen];
			iReadLen = mfiis.read(byData);
			if (iReadLen < byData.length){
				throw new TdecoDataErrorException();
			}
			msFileName = new String(byData);
			logger.info("file name:" + msFileName);
		}
		
		if (mshExtraFieldLen > 0){
			byData = new byte[mshExtraFieldLen];
			iReadLen = mfiis.read(byData);
			if (iReadLen < byData.length){
				throw new TdecoDataErrorException();
			}
			msExtraField = new String(byData);
		}
		
		return 0;
	}
	
	public boolean isFolder(){
		// An entry whose name ends in '/' is a directory entry and has no data to write.
		return msFileName.charAt(msFileName.length() - 1) == '/';
	}
	
	public void decompress()throws Exception{
		int iToReadLen = 0;
		int iDecodingCount = miCompressedSize;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		Inflater inflater = new Inflater();
		// The check runs before any directory or file is created, so a name such as "../x" creates
		// nothing outside the working directory.
		if (!isInWorkingDirectory()){
			logger.fatal("entry outside of working directory:" + msFileName);
			bos.close();
			inflater.end();
			throw new TdecoDataErrorException();
		}
		// A file may come without an entry for its folder.
		new File(msFileName).getAbsoluteFile().getParentFile().mkdirs();
		FileOutputStream fos = new FileOutputStream(msFileName);
		// prepend a zlib header so the Inflater accepts the raw deflate data
		bos.write (BasicInfo.TDECO_ZLIB_HDR1);
		bos.write (BasicInfo.TDECO_ZLIB_HDR2);

		while (iDecodingCount > 0){
			// Chunks are at most the buffer size: 5,000,000 compressed bytes with a 2,000,000
			// buffer are read as 2,000,000, 2,000,000 and 1,000,000.
			if (iDecodingCount <= BasicInfo.getBufSize()){
				iToReadLen = iDecodingCount;
			}
			else{
				iToReadLen = BasicInfo.getBufSize();
			}
			byte[] byData = new byte[iToReadLen];
			int iReadLen = mfiis.read(byData);
			// A short read means the archive ends inside this entry; all three streams are closed
			// before throwing.
			if (iReadLen < byData.length) {
				bos.close();
				inflater.end();
				fos.close();
				throw new TdecoDataErrorException();
			}
			iDecodingCount -= iToReadLen;
			// A stored entry (method 0) is written as it is read.
			if (mshCompressMethod == 0){
				fos.write(byData);
				continue;
			}
			// Only the first chunk carries the two header bytes, since bos is reset after each
			// pass; the Inflater keeps its state between calls, so later chunks continue the same
			// stream.
			bos.write(byData);
			executeInflate(fos, bos.toByteArray(), inflater);
			bos.reset();
		}
		inflater.reset();
		inflater.end();
		bos.close();
		fos.close();
	}
	

	
	/**
	 * Inflates until the input is used up and no output is pending, the stream ends, or the data
	 * is broken. A full output buffer means more output may be pending. Output goes straight to fos.
	 */
	public void executeInflate(FileOutputStream fos, byte[] byData, Inflater inflater) throws Exception{
		int iDecodedDataLen = 0;
		// Output is drained through a buffer of the configured chunk size.
		byte[] byDecodedData = new byte[BasicInfo.getBufSize()];
		inflater.setInput(byData);

		// iDecodedDataLen starts at 0, so the first pass depends on needsInput alone, which is
		// false right after setInput with a non-empty chunk.
		while (!inflater.finished() && (!inflater.needsInput() || iDecodedDataLen == byDecodedData.length)){
			try{
				iDecodedDataLen = inflater.inflate(byDecodedData);
				fos.write(byDecodedData, 0, iDecodedDataLen);
			}
			catch (DataFormatException e){
				// look for the next local file header in the chunk and rewind to it, then leave
				for (int i = 0; i < byData.length - 3; i++){
					// Assembled little-endian as in the reader's getSignature, then compared with
					// the local header signature.
					int iSig = byData[i] + (byData[i + 1] << 8) + (byData[i + 2] << 16) + (byData[i + 3] << 24);
					if (iSig == BasicInfo.TDECO_SIG_LOCALHDR){
						logger.debug("Data format error and rewind!!!");
						// The stream sits at the end of the chunk, so it moves back by the bytes
						// after the match: with a 1000-byte chunk and a match at 600 it moves back
						// 400. The leading header bytes sit before any match and do not shift
						// this.
						mfiis.seek(mfiis.getStreamPosition() - (byData.length - i));
						break;
					}
				}
				break;
			}
		}
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links, so the comparison uses real locations.
	 */
	private boolean isInWorkingDirectory(){
		try{
			String sBase = new File(".").getCanonicalPath();
			String sPath = new File(msFileName).getCanonicalPath();
			// The separator keeps sibling names out: with base /work/out, the path /work/outside/a
			// does not match the prefix /work/out/.
			String sPrefix = sBase.endsWith(File.separator) ? sBase : sBase + File.separator;
			return sPath.equals(sBase) || sPath.startsWith(sPrefix);
		}
		catch (IOException e){
			// A path that cannot be resolved counts as outside.
			return false;
		}
	}
	
	/**
	 * Unlike decompress, a failed check here only logs and returns, and the reader goes on to the
	 * next signature.
	 */
	public void makeDirectory(){
		if (!isInWorkingDirectory()){
			logger.fatal("entry outside of working directory:" + msFileName);
			return;
		}
		File fl = new File (msFileName);
		if (!fl.exists()){
			fl.mkdirs();
		}
	}
	
	/**
	 * Reads the 12-byte descriptor of CRC-32, compressed size and uncompressed size, advancing the
	 * stream past it.
	 */
	public void readDataDescripter()throws IOException{
		byte[] byData = new byte[LEN_DATA_DESCRIPTER];
		mfiis.read(byData);
		DataBufferByte dbb = new DataBufferByte(byData, byData.length);
		int iCompressedSize = (dbb.getElem(POS_DATA_DESCRIPTER_CompressedSize)) 
				+ (dbb.getElem(POS_DATA_DESCRIPTER_CompressedSize + 1) << 8)
				+ (dbb.getElem(POS_DATA_DESCRIPTER_CompressedSize + 2) << 16)
				+ (dbb.getElem(POS_DATA_DESCRIPTER_CompressedSize + 3) << 24);
		int iUncompressedSize = dbb.getElem (POS_DATA_DESCRIPTER_UncompressedSize) 
				+ (dbb.getElem(POS_DATA_DESCRIPTER_UncompressedSize + 1) << 8)
				+ (dbb.getElem(POS_DATA_DESCRIPTER_UncompressedSize + 2) << 16)
				+ (dbb.getElem(POS_DATA_DESCRIPTER_UncompressedSize + 3) << 24);
	}
}
