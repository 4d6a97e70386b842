/*
 * Consumes one non-entry record, such as a central directory header, digital signature, zip64 end
 * record or locator, or end of central directory, without keeping any of it. The caller has
 * already read the 4-byte signature, which picks the fixed length to read. Length fields in that
 * fixed part then decide how many variable bytes follow, so the stream ends on the next signature.
 */
package take.tdeco;

import java.awt.image.DataBufferByte;

import javax.imageio.stream.FileImageInputStream;

public class MiscellaneousDataEntity {
	private FileImageInputStream mfiis;
	/**
	 * Lengths count the bytes after the signature, for example a 46-byte central directory header
	 * minus its 4-byte signature gives 42.
	 */
	private static final int TDECO_LEN_CD_HDR		= 42;
	private static final int TDECO_LEN_DIG_SIG      = 2;
	private static final int TDECO_LEN_ZIP64_CD_END = 52;
	private static final int TDECO_LEN_ZIP64_CD_LOC	= 16;
	private static final int TDECO_LEN_CD_END		= 18;
	private static final int TDECO_POS_CD_HDR_FILE_NAME_LEN	   	= 24;
	private static final int TDECO_POS_CD_HDR_EX_FIELD_LEN   	= 26;
	private static final int TDECO_POS_CD_HDR_FILE_COM_LEN		= 28;
	private static final int TDECO_POS_DIG_SIG_DATA_LEN   		= 0;
	private static final int TDECO_POS_CD_END_ZIP_COM_LEN		= 16;

	
	public MiscellaneousDataEntity(FileImageInputStream fiis){
		mfiis = fiis;
	}
	
	public void getDataInfo(int iSignature)throws Exception{
		byte[] byData = null;

		switch(iSignature){
		case BasicInfo.TDECO_SIG_CD_HDR:
			byData = new byte[TDECO_LEN_CD_HDR];
			break;
		case BasicInfo.TDECO_SIG_DIG_SIG:
			byData = new byte[TDECO_LEN_DIG_SIG];
			break;
		case BasicInfo.TDECO_SIG_ZIP64_CD_END:
			byData = new byte[TDECO_LEN_ZIP64_CD_END];
			break;
		case BasicInfo.TDECO_SIG_ZIP64_CD_LOC:
			byData = new byte[TDECO_LEN_ZIP64_CD_LOC];
			break;
		case BasicInfo.TDECO_SIG_CD_END:
			byData = new byte[TDECO_LEN_CD_END];
			break;
		default:
			throw new TdecoDataErrorException();
		}
		
		int iReadLen = mfiis.read(byData);
		// dbb wraps the fixed-part array, so reassigning byData below for the variable fields
		// leaves it reading the fixed fields.
		DataBufferByte dbb = new DataBufferByte(byData, byData.length);
		if (iReadLen < byData.length){
			throw new TdecoDataErrorException();
		}
	
		// This length is reused per record: the digital signature's data length and the end
		// record's comment length. For the two zip64 records it stays 0, and only their fixed part
		// is consumed.
		short shFileNameLen = 0;
		switch(iSignature){
		case BasicInfo.TDECO_SIG_CD_HDR:
			shFileNameLen = (short) (dbb.getElem(TDECO_POS_CD_HDR_FILE_NAME_LEN)+(dbb.getElem(TDECO_POS_CD_HDR_FILE_NAME_LEN+1) << 8));
			break;
		case BasicInfo.TDECO_SIG_DIG_SIG:
			shFileNameLen = (short) (dbb.getElem(TDECO_POS_DIG_SIG_DATA_LEN)+(dbb.getElem(TDECO_POS_DIG_SIG_DATA_LEN+1) << 8));
			break;
		case BasicInfo.TDECO_SIG_CD_END:
			shFileNameLen = (short) (dbb.getElem(TDECO_POS_CD_END_ZIP_COM_LEN)+(dbb.getElem(TDECO_POS_CD_END_ZIP_COM_LEN+1) << 8));
			break;
		}
		
		if (shFileNameLen > 0){
			byData = new byte[shFileNameLen];
			iReadLen = mfiis.read(byData);
			if (iReadLen < byData.length){
				throw new TdecoDataErrorException();
			}
		}
		
		// Only the central directory header has extra-field and comment lengths; for the other
		// records both stay 0 and nothing more is read.
		short shExtraFieldLen = 0;
		switch(iSignature){
		case BasicInfo.TDECO_SIG_CD_HDR:
			shExtraFieldLen = (short) (dbb.getElem(TDECO_POS_CD_HDR_EX_FIELD_LEN)+(dbb.getElem(TDECO_POS_CD_HDR_EX_FIELD_LEN+1) << 8));
			break;
		}
		
		if (shExtraFieldLen > 0){
			byData = new byte[shExtraFieldLen];
			iReadLen = mfiis.read(byData);
			if (iReadLen < byData.length){
				throw new TdecoDataErrorException();
			}
		}
		
		short shFileCommentLen = 0;
		switch(iSignature){
		case BasicInfo.TDECO_SIG_CD_HDR:
			shFileCommentLen = (short) (dbb.getElem(TDECO_POS_CD_HDR_FILE_COM_LEN)+(dbb.getElem(TDECO_POS_CD_HDR_FILE_COM_LEN+1) << 8));
			break;
		}
		
		if (shFileCommentLen > 0){
			byData = new byte[shFileCommentLen];
			iReadLen = mfiis.read(byData);
			if (iReadLen < byData.length){
				throw new TdecoDataErrorException();
			}
		}
	}
}
