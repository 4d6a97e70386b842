/*
 * Holds process-wide settings in static fields: main stores the chunk size and archive path once,
 * and the reader and entity classes read them later. Until setBasicInfo runs, the getters return 0
 * and null. Also defines the record signatures the reader dispatches on.
 */
package take.tdeco;

public class BasicInfo {
	public static final int	TDECO_ZLIB_HDR1  			= 0x78;
	public static final int	TDECO_ZLIB_HDR2  			= 0x9c;
	public static final int	TDECO_SIG_LOCALHDR			= 0x04034b50;               // 'PK\x03\x04'
	public static final int	TDECO_SIG_CD_HDR			= 0x02014b50;               // 'PK\x01\x02'
	public static final int	TDECO_SIG_DIG_SIG			= 0x05054b50;               // 'PK\x05\x05'
	public static final int	TDECO_SIG_ZIP64_CD_END		= 0x06064b50;               // 'PK\x06\x06'
	public static final int	TDECO_SIG_ZIP64_CD_LOC		= 0x07064b50;               // 'PK\x06\x07'
	public static final int	TDECO_SIG_CD_END			= 0x06054b50;               // 'PK\x05\x06'
	private static int miBufSize;
	private static String msFileName;
	
	public static void setBasicInfo(int iBufSize, String sFileName){
		miBufSize = iBufSize;
		msFileName = sFileName;
	}
	
	public static int getBufSize(){
		return miBufSize;
	}
	
	public static String getFileName(){
		return msFileName;
	}
}
