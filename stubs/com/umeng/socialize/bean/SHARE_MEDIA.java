// Stand-in for the Umeng share/sign-in SDK (not available): the platforms the app offers.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA { WEIXIN, WEIXIN_CIRCLE, QQ, SINA }
