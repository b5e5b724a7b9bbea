// Stand-in for the registration service's callback interface (com.core.listener): the methods
// RegisterView implements, called by the stand-in RegisterLogicProvider.
package com.core.listener;

import android.graphics.Bitmap;

public interface OnRegisterResultListener {
	void getVericationCodeBegin();

	void getVericationCodeFail(String errorMessage);

	void getVericationCodeSuccess(Bitmap bitmap);

	void registerBegin();

	void registerFail(String errorResult);

	void registerSuccess(String registerResult);

	void verificationBegin();

	void verificationFail(String verificationResult);

	void verificationSuccess(String verificationResult);
}
