/*
 * Holds endpoint URLs as static string constants, each request path appended to BASE_URL except
 * the image upload address.
 */
package com.melmedor.request;

public class Url {
	/**
	 * TEST_URL takes no part in building any URL below.
	 */
	public static final String TEST_URL = "http://pre.service.courses.example";
	/**
	 * BASE_URL is not final, so the URLs below are computed once when the class initializes.
	 * Assigning BASE_URL afterwards leaves them unchanged; pointing the app at another host means
	 * editing this initializer.
	 */
	public static String BASE_URL = "https://service.courses.example";
	/**
	 * Uses its own fixed host and does not follow BASE_URL.
	 */
	public static final String URL_UPLOAD_IMAGE =
			"https://api.courses.example/Attachment/uploadImage";        //上传图片
	public static final String URL_IS_PHONE_EXIST =
			BASE_URL + "/api/validate/phone_exists";   //手机号是否存在
	public static final String URL_GET_MESSAGE_CODE =
			BASE_URL + "/api/sms_code";    //获取短信验证码
	public static final String URL_GET_VOICE_CODE =
			BASE_URL + "/api/sms_voice_code";  //获取语音验证码
	public static final String URL_VERIFY_PHONE_CODE =
			BASE_URL + "/api/check_sms_code";  //验证手机验证码
	public static final String URL_REGISTER = BASE_URL + "/api/user/register";   //用户注册
	public static final String URL_LOGIN = BASE_URL + "/api/user/login";    //用户登录
	public static final String URL_MODIFY_PASSWORD =
			BASE_URL + "/api/user/reset/password";   //修改用户密码
	public static final String URL_GET_USER_INFO =
			BASE_URL + "/api/user/info";    //获取个人资料
	public static final String URL_UPDATE_USER_INFO =
			BASE_URL + "/api/user/update";   //更新个人资料
	public static final String URL_LOGOUT = BASE_URL + "/api/user/logout";  //退出登录
	/**
	 * Same path family as URL_UNBIND and URL_OPEN_LOGIN; the account screen posts bind data here
	 * and sends unbind as a DELETE.
	 */
	public static final String URL_BIND_WX =
			BASE_URL + "/api/user/open_bind";  //绑定微信授权
	public static final String URL_UNBIND =
			BASE_URL + "/api/user/open_unbind";  //解除绑定微信授权
	public static final String URL_OPEN_LOGIN =
			BASE_URL + "/api/user/open_login";  //第三方登录
	public static final String URL_GET_COURSE_LIST =
			BASE_URL + "/api/course/selectlist";    //获取精选课程
	public static final String URL_ENROLL =
			BASE_URL + "/api/course/enroll";  //报名课程

	public static final String URL_GET_STUDY_LIST =
			BASE_URL + "/api/course/classlist";  //获取学习中心数据
	public static final String URL_GET_COURSE_DETAIL =
			BASE_URL + "/api/course/info";  //获取课程详情
}
