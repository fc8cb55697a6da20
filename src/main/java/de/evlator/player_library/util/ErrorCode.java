/*
 * Value object that pairs a numeric error code with a string resource id, plus the shared code
 * constants callers pass to it.
 */
package de.evlator.player_library.util;

public class ErrorCode
{
  public	final static int ERROR_CODE_E_0001 = 10001;
  public  final static int ERROR_CODE_E_0002 = 10002;
  public  final static int ERROR_CODE_E_0003 = 10003;
  public  final static int ERROR_CODE_E_0004 = 10004;
  public  final static int ERROR_CODE_E_0005 = 10005;
  public  final static int ERROR_CODE_E_0006 = 10006;
  public	final static int ERROR_CODE_E_0007 = 10007;
  public	final static int ERROR_CODE_E_0008 = 10008;
  public	final static int ERROR_CODE_E_0009 = 10009;
  public	final static int ERROR_CODE_E_0010 = 10010;
  public	final static int ERROR_CODE_E_0101 = 10101;
  public	final static int ERROR_CODE_E_0102 = 10102;
  public	final static int ERROR_CODE_E_0103 = 10103;

  public final static int ERROR_CODE_EXTERNALS_ABOVE = 10000;

  public  final static int ERROR_CODE_I_0000 = 0;
  public  final static int ERROR_CODE_I_0001 = 1;
  public  final static int ERROR_CODE_I_0002 = 2;
  public  final static int ERROR_CODE_I_0003 = 3;
  public  final static int ERROR_CODE_I_0004 = 4;


  /**
   * Both values are set only in the constructor and have no setters.
   */
  private int aErrorCode;
  private int aErrorStringResId;

	public ErrorCode( int aErrorCode, int aErrorStringResId )
	{
		this.aErrorCode = aErrorCode;
		this.aErrorStringResId = aErrorStringResId;
	}

  public int getErrorCode()
  {
    return aErrorCode;
  }

  public int getErrorStringResId()
  {
    return aErrorStringResId;
  }
}
