/*
 * Walks the archive as a sequence of records. Each pass reads a 4-byte signature and hands the
 * shared stream to the parser for that record, which consumes it so the stream sits on the next
 * signature. Local entries become directories or files, while central directory and end records
 * are skipped. The loop stops at end of stream, and the stream is closed on normal and failing
 * exits.
 */
package take.tdeco;

import java.io.File;
import java.io.IOException;

import javax.imageio.stream.FileImageInputStream;

import org.apache.log4j.Logger;

public class TdecoZipReader {
	private static Logger logger = Logger.getLogger(TdecoZipReader.class);
	
	public void readZipFile()throws Exception{
		int iSig;
		FileImageInputStream fiis = new FileImageInputStream (new File (BasicInfo.getFileName()));
		try{
			do{
				iSig = getSignature(fiis);
				switch (iSig){
				case BasicInfo.TDECO_SIG_LOCALHDR:
					DataEntity deFile = new DataEntity(fiis);
					if (deFile.getDataInfo() == -1){
						logger.fatal("data error");
						iSig = -1;
					}
					else if (deFile.isFolder()){
						deFile.makeDirectory();
					}
					else{
						deFile.decompress();
					}
					break;
				case BasicInfo.TDECO_SIG_CD_HDR:
				case BasicInfo.TDECO_SIG_DIG_SIG:
				case BasicInfo.TDECO_SIG_ZIP64_CD_END:
				case BasicInfo.TDECO_SIG_ZIP64_CD_LOC:
				case BasicInfo.TDECO_SIG_CD_END:
					MiscellaneousDataEntity mdeFile = new MiscellaneousDataEntity(fiis);
					mdeFile.getDataInfo(iSig);
					break;
				case -1:
					logger.info ("reach to the file end");
					break;
				// An unrecognised signature is logged, and the loop goes on with the next four
				// bytes.
				default:
					logger.fatal ("signature error");
					break;
				}
			}while (iSig != -1);
			fiis.close();
		}
		catch (Exception e){
			// Closed here too, so a failing entry does not leave the file open; the exception then
			// reaches main.
			fiis.close();
			throw e;
		}
		
	}
	
	private int getSignature(FileImageInputStream fiis) throws IOException{
		byte[] bytes = new byte[4];
		if (fiis.read(bytes) == -1){
			return -1;
		}
		
		// Little-endian: bytes 0x50, 0x4B, 0x03, 0x04 give 0x04034b50, the local header value.
		int iSig = bytes[0] + (bytes[1] << 8) + (bytes[2] << 16) + (bytes[3] << 24);
		logger.debug("iSig:0x"+String.format("%08x", iSig));
		
		return iSig;
	}
}
