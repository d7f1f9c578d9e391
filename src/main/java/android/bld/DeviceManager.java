package android.bld;

import android.bld.sys.callback.IPackageDeleteObserver;
import android.bld.sys.callback.IPackageInstallObserver;

/**
 * Every method body, constructor included, throws RuntimeException, so any call on this class
 * fails at run time.
 */
public class DeviceManager {
	/**
	 * Construction itself throws, so no instance of this class can be created.
	 */
	public DeviceManager() {throw new RuntimeException("Stub!");}
	/**
	 * 键盘锁定 /解锁 操作{@link #setForbiddenHome(boolean onOff) setForbiddenHome}, 
	 * {@link #setForbiddenBack(boolean onOff) setForbiddenBack}
	 */
	public void setForbiddenHome(boolean onOff) {throw new RuntimeException("Stub!");}
	/**
	 * @return true 锁定/ false 解锁 
	 */
	public boolean getForbiddenHome() {throw new RuntimeException("Stub!");}
	/**
	 * Works like setForbiddenHome: true locks the key, false unlocks it, as getForbiddenBack
	 * reports.
	 */
	public void setForbiddenBack(boolean onOff) {throw new RuntimeException("Stub!");}
	/**
	 * @return true 锁定/ false 解锁 
	 */
	public boolean getForbiddenBack() {throw new RuntimeException("Stub!");}
	/**
	 * true locks the Enter key and false unlocks it; getForbiddenEnter returns the same flag.
	 */
	public void setForbiddenEnter(boolean onOff) {throw new RuntimeException("Stub!");}
	/**
	 * @return true 锁定/ false 解锁 
	 */
	public boolean getForbiddenEnter() {throw new RuntimeException("Stub!");}
	
	/**
	 * 是否显示最近任务 true:显示 false:屏蔽
	 */
	public void setHideRecentApps(boolean ishide) {throw new RuntimeException("Stub!");}
	/**
	 * Reads back the flag written by setHideRecentApps.
	 */
	public boolean getHideRecentApps() {throw new RuntimeException("Stub!");}
	/**
	 * @param ishide true:隐藏所有图标 false:显示隐藏的图标
	 */
	public void setHideSlideStatusBar(boolean ishide) {throw new RuntimeException("Stub!");}
	/**
	 * Reads back the flag written by setHideSlideStatusBar; true means the icons are hidden.
	 */
	public boolean getHideSlideStatusBar() {throw new RuntimeException("Stub!");}
	
	/**
	 * 设置系统时间
	 * 需要android.uid.system权限
	 * @param year
	 * @param month (0, 11) 下标为0
	 * @param day
	 * @param hourOfDay (0, 23)
	 * @param minute (0, 59)
	 * @param second (0, 59)
	 */
	public void setSysTime(int year, int month, int day, int hourOfDay,
			int minute, int second) {throw new RuntimeException("Stub!");}
	
	/**
	 * 打开/关闭 NFC
	 */
	public void enableNfc(boolean enabled) {throw new RuntimeException("Stub!");}
	
	/**
	 * 返回产品序列号 
	 */
	public String getSN() {throw new RuntimeException("Stub!");}
	/**
	 * 返回IMEI号
	 * @param slot IMEI卡槽 slot=0 卡槽1; slot=1 卡槽2  
	 */
	public String getIMEI(int slot) {throw new RuntimeException("Stub!");}
	/**
	 * 返回Mac地址
	 */
	public String getMacAddress() {throw new RuntimeException("Stub!");}
	/**
	 * 安装APK应用程序
	 * @param apkpath 应用程序的路径
	 * @param replace 是否重复安装
	 */
	public boolean installApp(String apkpath, boolean replace, IPackageInstallObserver observer) {throw new RuntimeException("Stub!");}
	/**
	 * 卸载APK应用程序
	 * @param app 应用程序的包名
	 * @param init 是否初始化
	 */
	public boolean uninstallApp(String app, boolean init, IPackageDeleteObserver observer) {throw new RuntimeException("Stub!");}
	
	/**
	 * WIFI 是否隐藏
	 * @param isHide true:隐藏 false:显示
	 */
	public void setWIFIEnabled(boolean isHide) {throw new RuntimeException("Stub!");}
}
