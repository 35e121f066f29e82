/*
 * The single value travels as a Serializable extra in the result Intent of PlanViewerActivity.
 */
package com.bratatra.util;

/**
 * What a viewer asks of the gallery that started it, in the "action" extra of its result.
 */
public enum ViewerActions {
	ADD_PANORAMIC
}
