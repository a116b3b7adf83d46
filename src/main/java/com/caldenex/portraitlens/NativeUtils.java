/*
 * Loads the native library once, when the class is first used, and forwards calls to it. Each
 * instance method passes its arguments unchanged to the matching static native method and drops
 * the long that method returns. The arguments are native object addresses plus scalar parameters.
 * Callers may also use the static natives directly, as PortraitImage does with nativeMultipleMats.
 */
package com.caldenex.portraitlens;

public class NativeUtils {

	static {
		// If the library cannot be loaded, class initialisation fails with UnsatisfiedLinkError,
		// so no method of this class can be reached.
		System.loadLibrary("native_utils");	
	}

	public void multipleMats(long src1, long src2, long dst, double scale) {
		nativeMultipleMats(src1, src2, dst, scale);
	}

	public void myGrabCut(long matAddr, long maskAddr) {
		nativeMyGrabCut(matAddr, maskAddr);
	}
	
	public void matchDetect(long src1, long src2, long mask, 
			long kpoints1, long kpoints2, long descr1, long descr2) {
		nativeMatchDetect(src1, src2, mask, kpoints1, kpoints2, descr1, descr2);
	}
	
	public void overlayValue (long mat, double corr0, double corr1, double corr2) {
		nativeOverlayValue(mat, corr0, corr1, corr2);
	}
	
	public void colorDodgeGray (long matAddr, long topAddr) {
		nativeColorDodgeGray(matAddr, topAddr);
	}
	
	public static native long nativeMultipleMats (long src1, long src2, long dst, double scale);	
	public static native long nativeMyGrabCut(long matAddr, long maskAddr);
	public static native long nativeMatchDetect(long src1, long src2, long mask, 
			long kpoints1, long kpoints2, long descr1, long descr2);
	public static native long nativeOverlayValue(long mat, double corr0, double corr1, double corr2);
	public static native long nativeColorDodgeGray(long matAddr, long topAddr);
	
}
