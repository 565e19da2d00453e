/*
 * Serializable holder for a brand's name, code and logo path.
 */
package com.tellelia.sdk.entity;

import java.io.Serializable;

/**
 * 品牌的类
 */
public class Brand implements Serializable {

	public static final String IM_RUL = "http://www.iot-vendor.example/";
	
	// 品牌的名字
    public String BrandName;
    // 品牌代码
    public String BrandCode;
    // 商标
    private String LOGO;

	public String getLOGO() {
		return LOGO;
	}

	public void setLOGO(String lOGO) {
		// Prepends IM_RUL, so getLOGO returns the prefixed value rather than the string passed in.
		LOGO = IM_RUL + lOGO;
	}
    

}
