/*
 * A plain enum of five screens with no fields. Declaration order fixes each screen's ordinal.
 */
package com.bratatra.util;

/**
 * The screens of the bottom bar.
 */
public enum ViewEnum {
	PANO_GALLERY, PORTRAIT_GALLERY, CAPTURE, HEART, SETTINGS
}
