/*
 * Collects the backend endpoint addresses and a hashed key string, all built once when the class
 * loads. Every URL is API_HOST followed by a fixed path, so changing the host setting moves them
 * all together.
 */
package com.meldarel.pps.api;

import com.meldarel.pps.utils.MD5;

/**
 * API常量
 * 
 */
public class ApiConstants {
    /** The backend's address: the setting pps.api.host (a system property), else the given host. */
    public static final String API_HOST = System.getProperty("pps.api.host", "https://pps.example");
      
	/**
	 * Ends with a slash, unlike the other endpoints, so text is appended after it.
	 */
	public static final String API_URL_IMAGEDOWANLOAD = API_HOST+ "/im_annex/ocr/repairBeforeAnnex/";// 图片下载地址
    public static final String API_URL_UPLOADINGIMAGE =  API_HOST + "/web/annexController/ocrPicUpload.htm";
    public static final String API_URL_LOGIN =  API_HOST + "/web/loginMobileController/toLogin";
    public static final String API_URL_REGISTER =  API_HOST + "/web/loginMobileController/registration";
    public static final String API_URL_PASSDWORD =  API_HOST + "/web/loginMobileController/updatePwd";
	public static final String API_URL_MYREPORTLIST =  API_HOST + "/web/annexController/getList"; // 获取报告列表
	public static final String API_URL_REPORTDETAILS =  API_HOST + "/web/pdController/getProdetailsList.htm"; 
	/**
	 * Only the common /web/ prefix, with no endpoint path of its own.
	 */
	public static final String API_URL_MYREPORTLIST_MORE =  API_HOST+ "/web/"; // 获取更多报告
	public static final String API_URL_MYREPORT_YICHANG =  API_HOST + "/web/pdController/getProdetailsIsNormalList.htm";//获取异常项目
	public static final String API_URL_MYREPORT_YICHANG0 =  API_HOST + "/web/pdController/getProdetailsIsNormals.htm";  //获取异常字段
	public static final String API_URL_REPORT_ITEM =  API_HOST + "/web/pdController/getItem.htm"; 
	
	public static final String MD5_KEY = "YOUR_MD5_KEY";
	/**
	 * Computed once at class load as MD5.md5s of MD5_KEY, lowercased so the value has one fixed
	 * case whatever md5s returns.
	 */
	public static final String MD5_KEY_STR = MD5.md5s(MD5_KEY).toLowerCase();
	
}
