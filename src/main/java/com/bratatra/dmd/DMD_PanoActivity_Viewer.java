/*
 * Declares a bare Activity subclass with no fields or overridden lifecycle methods.
 */
package com.bratatra.dmd;

import android.app.Activity;

public class DMD_PanoActivity_Viewer extends Activity {

}
