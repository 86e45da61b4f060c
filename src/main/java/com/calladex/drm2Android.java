package com.calladex;

public class drm2Android {

	
	  static {
		  // If the drm_yhm library fails to load, the error is only printed. The first native call
		  // on this class then throws UnsatisfiedLinkError.
		  try {
	            System.loadLibrary("drm_yhm");   
	        } catch (UnsatisfiedLinkError e) {
	            e.printStackTrace();
	           
	        }
	   }
	  
      /******************L2级xhe接口******************/
	  
	  /*	函数描述：初始化AGENT 
	   * 参数描述: 
	   * 1、devID : 设备ID
	   * 2、devVersion : 设备版本号
	   * 3、fileName : xhe文件绝对路径
	   * 4、coreName : 根目录路径
	   * */
	  public native int Init_agent(String devID, String devVersion,String filename,String corename);
	  
	  
	  /*	函数描述：初始化源AGENT 
	   * 参数描述: 
	   * corePath : 根目录路径
	   * */
	  public native int Init_saveAgent(String corePath);
	  
	  /* 	函数描述：根据xhe文件头获得所绑定的设备ID
	     * 参数描述: 
	     * srcfile : xhe 文件绝对路径
	     * */
	  public native byte[] GetBinedDeviceID(String srcfile);
	  /**
	   * Returns raw bytes. Callers turn them into a String with the platform default charset
	   * before passing it to Init_agent as devVersion.
	   */
	  public native byte[] DRM_GetClientAgentVersion();
        /*	函数描述：释放AGENT
	     * */
	     public native void Free_agent();
	     public native void Free_saveAgent();
	  
	 /*******************************L1级xhe接口***************************/
	  /*	函数描述：打开源文件
	   * 参数描述:
	   * fileName : 文件绝对路径
	   * mode : "rb"只读 ,"rb+"读写 
	   * */
	   public  native int EDO_DRMfopen(String fileName,String mode);
		 /*	函数描述：关闭打开的源文件
	     * */
	   public  native int EDO_DRMfclose();
		 /*	函数描述：获得文件流指针相对文件头的位置
	   * */
	    public native int EDO_DRMftell();

		 /*	函数描述：设置文件流指针
		  * 参数描述:
		  * offset : 流指针偏移量，根据where而定 
		  * where : 取值范围：seek_set 0文件开头，seek_cur 1当前位置，seek_end 2文件尾部
		  * */
	     public native int EDO_DRMfseek(int offset,int where);

		 /*	函数描述：按块大小读取内容，输出解密过的数据
		  * 参数描述:
		  *  bleng : 字节大小 
		  *  count : 读取块个数
		  * */
		   public native byte[] EDO_DRMfread(int bleng,int count);
	  
		   /**
		    * Source and Desc are file paths handed to the native side.
		    */
		   public native int EDO_DRMSaveFile(String Source,String Desc);
     //EDO_DRMGetFileType获取文档类型
		    public native int EDO_DRMGetFileType(String filenames);
	   
}
