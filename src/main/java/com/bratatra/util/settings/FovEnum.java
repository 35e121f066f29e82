/*
 * Each constant carries its degrees in value. Settings stores that int, not the constant.
 */
package com.bratatra.util.settings;

/**
 * The fields of view a panorama can be shot with, in degrees, ascending.
 */
public enum FovEnum {
	FOV_180(180), FOV_270(270), FOV_360(360);

	public final int value;

	FovEnum(int value) {
		this.value = value;
	}
}
