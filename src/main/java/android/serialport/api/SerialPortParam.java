package android.serialport.api;

/**
 * Fields are mutable statics shared across the whole process; Flowcontrol and SpaceTime default to
 * 0.
 */
public class SerialPortParam {
	public static String Name = ""; //串口名称
	public static String Path = "/dev/ttyMT1";  //串口设备文件路径
	public static int Baudrate = 460800; //波特率
	public static int DataBits = 8; //数据位::[7~8]
	public static int StopBits = 1; //停止位::[1~2]
	public static int Parity = 110; //校验位::[奇校验、偶校验、无校验、空格校验[110~0]]
	public static int Flowcontrol; //流程控制::[无、硬件、软件]
	public static int SpaceTime; //空白间隔时间::[帧与帧之间的间隔]
	
	/**
	 * Reordering these constants changes their ordinal() values.
	 */
	public static enum ParityEnum{
		n,		//无校验
		o, 		//奇校验
		e,		//偶校验
		s,		//空格校验
	}
	
}
