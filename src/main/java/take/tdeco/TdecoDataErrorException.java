/*
 * Signals truncated or malformed archive data, carrying one fixed message.
 */
package take.tdeco;

public class TdecoDataErrorException extends Exception {
	public TdecoDataErrorException(){
		super("Input data error");
	}
}
