/*
 * Declares an empty subclass of AbstractMainView with no fields or methods of its own.
 */
package com.bratatra.dmd;

import com.bratatra.views.main.AbstractMainView;

public class DMD_PanoActivity_Capture extends AbstractMainView {

	
	
}
