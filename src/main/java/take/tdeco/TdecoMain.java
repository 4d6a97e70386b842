/*
 * Sets the shared chunk size and archive path from the arguments, then extracts the archive.
 */
package take.tdeco;

import org.apache.log4j.Logger;

public class TdecoMain {
	private static Logger logger = Logger.getLogger(TdecoMain.class);
	public static void main(String[] args) {
		TdecoZipReader readerMain = new TdecoZipReader();
		switch(args.length){
		case 1:
			// With one argument the chunk size defaults to 2,000,000 bytes. Any extraction failure
			// prints its trace and exits with status 1.
			BasicInfo.setBasicInfo(2000000, args[0]);
			break;
		case 2:
			BasicInfo.setBasicInfo(Integer.parseInt(args[0]), args[1]);
			break;
		default:
			logger.fatal("argument number arror");
			return;
		}
		
		try{
			readerMain.readZipFile();
		}
		catch (Exception e){
			e.printStackTrace();
			System.exit(1);
		}
	}
}
