package com.evsanor.pressreader.android.model;

public enum PrintKeyValidationEnum {
    OK,
	UsedCode,
	ErrorCreatingBundle
}
