#include <jni.h>
#include <vector>
#include <opencv2/core.hpp>
#include <opencv2/imgproc.hpp>
#include <opencv2/features2d.hpp>

using namespace cv;

// Each jlong argument is a cv::Mat* from Mat.getNativeObjAddr(); each function returns 0.

// Keypoints in the layout of OpenCV's Java MatOfKeyPoint: N rows, 1 column, 7 floats per row.
static void keyPointsToMat(const std::vector<KeyPoint>& kp, Mat& mat)
{
	mat.create((int) kp.size(), 1, CV_32FC(7));
	for (int i = 0; i < (int) kp.size(); i++) {
		const KeyPoint& k = kp[i];
		mat.at<Vec<float, 7> >(i, 0) = Vec<float, 7>(k.pt.x, k.pt.y, k.size, k.angle, k.response,
				(float) k.octave, (float) k.class_id);
	}
}

extern "C" {

// dst = src1 * src2 * scale per element, saturated; the 8-bit mats have the same type.
JNIEXPORT jlong JNICALL Java_com_caldenex_portraitlens_NativeUtils_nativeMultipleMats(JNIEnv*, jclass,
		jlong src1, jlong src2, jlong dst, jdouble scale)
{
	multiply(*(Mat*) src1, *(Mat*) src2, *(Mat*) dst, scale);
	return 0;
}

// One GrabCut iteration seeded from the label mask; the labels are written back into mask.
JNIEXPORT jlong JNICALL Java_com_caldenex_portraitlens_NativeUtils_nativeMyGrabCut(JNIEnv*, jclass,
		jlong matAddr, jlong maskAddr)
{
	Mat bgdModel, fgdModel;
	grabCut(*(Mat*) matAddr, *(Mat*) maskAddr, Rect(), bgdModel, fgdModel, 1, GC_INIT_WITH_MASK);
	return 0;
}

// ORB keypoints and descriptors of src1 within mask and of src2.
JNIEXPORT jlong JNICALL Java_com_caldenex_portraitlens_NativeUtils_nativeMatchDetect(JNIEnv*, jclass,
		jlong src1, jlong src2, jlong mask, jlong kpoints1, jlong kpoints2, jlong descr1, jlong descr2)
{
	Ptr<ORB> orb = ORB::create();
	std::vector<KeyPoint> kp1, kp2;
	orb->detectAndCompute(*(Mat*) src1, *(Mat*) mask, kp1, *(Mat*) descr1);
	orb->detectAndCompute(*(Mat*) src2, noArray(), kp2, *(Mat*) descr2);
	keyPointsToMat(kp1, *(Mat*) kpoints1);
	keyPointsToMat(kp2, *(Mat*) kpoints2);
	return 0;
}

// Overlay of the constant BGR colour (c0, c1, c2) onto every pixel of the BGR mat, in place.
JNIEXPORT jlong JNICALL Java_com_caldenex_portraitlens_NativeUtils_nativeOverlayValue(JNIEnv*, jclass,
		jlong matAddr, jdouble c0, jdouble c1, jdouble c2)
{
	Mat& mat = *(Mat*) matAddr;
	int b[3] = { saturate_cast<uchar>(c0), saturate_cast<uchar>(c1), saturate_cast<uchar>(c2) };
	for (int y = 0; y < mat.rows; y++) {
		Vec3b* row = mat.ptr<Vec3b>(y);
		for (int x = 0; x < mat.cols; x++) {
			for (int c = 0; c < 3; c++) {
				int a = row[x][c];
				row[x][c] = (uchar) (a < 128 ? 2 * a * b[c] / 255 : 255 - 2 * (255 - a) * (255 - b[c]) / 255);
			}
		}
	}
	return 0;
}

// Colour dodge of top onto gray, in place: gray * 256 / (256 - top), saturated at 255.
JNIEXPORT jlong JNICALL Java_com_caldenex_portraitlens_NativeUtils_nativeColorDodgeGray(JNIEnv*, jclass,
		jlong matAddr, jlong topAddr)
{
	Mat& gray = *(Mat*) matAddr;
	Mat& top = *(Mat*) topAddr;
	for (int y = 0; y < gray.rows; y++) {
		uchar* g = gray.ptr<uchar>(y);
		const uchar* t = top.ptr<uchar>(y);
		for (int x = 0; x < gray.cols; x++)
			g[x] = saturate_cast<uchar>(g[x] * 256 / (256 - t[x]));
	}
	return 0;
}

}
