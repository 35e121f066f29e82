package com.welletor.dmd_lib;

/**
 * TouchActionItem
 * <p> 터치 동작을 값으로 저장하는 데 사용됨.</p>
 */
public class TouchActionItem {
	private TouchActionItemType actionType;
	private float x;
	private float y;
	/**
	 * This starts as false and can only be set to true; there is no way to reset it.
	 */
	private boolean isActionExecuted;
	
	public TouchActionItem(TouchActionItemType actionType, float x, float y) {
		this.actionType = actionType;
		this.x = x;
		this.y = y;
		this.isActionExecuted = false;
	}
	
	public TouchActionItemType getActionType() {
		return actionType;
	}
	
	public float getX() {
		return x;
	}
	
	public float getY() {
		return y;
	}
	
	public boolean getIsActionExecuted() {
		return isActionExecuted;
	}
	
	/**
	 * This is one-way. Once marked, the item stays executed for the rest of its life.
	 */
	public void setIsActionExecutedTrue() {
		isActionExecuted = true;
		return;
	}
	
	/**
	 * TouchActionItemType
	 * <p>가능한 터치 동작 값을 Enumeration 형태로 나타냄.</p>
	 */
	public enum TouchActionItemType {
		TouchStart,		// 터치가 시작되는 동작
		TouchMove,		// 터치가 이동되는 동작
		TouchEnd,		// 터치가 끝나는 동작
		TouchZoom,		// 화면이 줌되는 동작
		TouchPinchZoom,	// 화면이 Pinch Zoom 되는 동작
	}
}
