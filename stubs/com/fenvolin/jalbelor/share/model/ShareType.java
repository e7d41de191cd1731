/* Stand-in for the host's share channels (com.fenvolin.jalbelor.share, not in the repo). */
package com.fenvolin.jalbelor.share.model;

public enum ShareType { MOMENT, WECHAT, QZONE, QQ, WEIBO, OTHER }
